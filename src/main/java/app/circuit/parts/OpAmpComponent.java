/*
 * Op amp without supply pins whose model is a PowerSupplyCircuit holding an inner SubcircuitModel
 * in its state field. getModel2 unwraps that inner model. setModel either replaces the whole
 * wrapper or swaps only the inner model, repointing every reference to it. The output is pin 3,
 * and the supply-pin queries throw.
 */
package app.circuit.parts;

import app.automaton.PartPin;
import app.automaton.PowerSupplyCircuit;
import app.automaton.SubcircuitModel;
import circuit.element.SupplyNetParams;

public class OpAmpComponent extends OpAmpSymbol {

    public OpAmpComponent() {
        super(new SupplyNetParams());
        setModel(new PowerSupplyCircuit());
    }

    @Override
    public SubcircuitModel getModel2() {
        // When the circuit is not wrapped, it is returned cast directly to SubcircuitModel.
        app.automaton.CircuitElement ce = elementData.circuit;
        if (ce instanceof PowerSupplyCircuit)
            return ((PowerSupplyCircuit) ce).state;
        else
            return (SubcircuitModel) ce;
    }

    @Override
    public void setModel(app.automaton.CircuitElement value) {
        // A non-wrapper value must be a SubcircuitModel, and the current circuit must already be a
        // PowerSupplyCircuit, or the casts throw ClassCastException.
        if (value instanceof PowerSupplyCircuit)
            super.setModel(value);
        else {
            // swap the inner model inside the existing supply wrapper
            SubcircuitModel inner = (SubcircuitModel) value;
            PowerSupplyCircuit outer = (PowerSupplyCircuit) this.elementData.circuit;
            app.automaton.CircuitElement[] v2 = outer.children;
            // Matching is by identity against outer.state. Children and loop pins are repointed
            // before state is reassigned, because reassigning first would make the comparisons
            // look for the new model.
            for (int i = 0; i < v2.length; ++i) {
                if (v2[i] == outer.state)
                    v2[i] = inner;
            }
            for (PartPin[] loop : outer.loops) {
                for (PartPin pp : loop) {
                    if (pp.part == outer.state) {
                        pp.part = inner;
                    }
                }
            }
            outer.state = inner;
        }
    }

    @Override
    public boolean hasSupplyPins() {
        return false;
    }

    @Override
    public String getComponentName() {
        return "OpAmp";
    }

    @Override
    public int getOutputPin2() {
        return 3;
    }

    @Override
    public int getPositivePin() {
        throw new AssertionError();
    }

    @Override
    public int getNegativePin() {
        throw new AssertionError();
    }

}
