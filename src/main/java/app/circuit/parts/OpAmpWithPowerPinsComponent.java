/*
 * Op amp variant that exposes supply pins, with BasicComponent2 element data and a ComponentStub
 * model.
 */
package app.circuit.parts;

import circuit.element.BasicComponent2;

import app.automaton.ComponentStub;

public class OpAmpWithPowerPinsComponent extends OpAmpSymbol {

    public OpAmpWithPowerPinsComponent() {
        super(new BasicComponent2());
        setModel(new ComponentStub());
    }

    /**
     * The supply pins are 3 and 4, ahead of output pin 5.
     */
    @Override
    public int getPositivePin() {
        return 3;
    }

    @Override
    public int getNegativePin() {
        return 4;
    }

    @Override
    public boolean hasSupplyPins() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "OpAmpWithPowerPins";
    }

    @Override
    public int getOutputPin2() {
        return 5;
    }
}
