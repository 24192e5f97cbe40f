/*
 * Models a non-ideal inductor as a composite of four children. The inductor and seriesResistor lie
 * in series between the two pins, and parallelResistor and parallelCapacitor lie across the pins.
 * The children start as a zero series resistance, an infinite parallel resistance and a default
 * capacitor. loadParameters then copies the inductance, initial condition and both resistances
 * from the model into the children, and derives the parallel capacitance from the self-resonant
 * frequency. getBranchCurrent and getAdmittance sum the children's contributions, and clone
 * rebinds the child fields.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import app.matrix.Complex;
import app.util.PaintUtil;
import circuit.element.CapacitorModel;
import circuit.element.ComponentProperty;
import circuit.element.Quantity;

public class RlcBranch extends PhasorElement implements Steppable, Component {
    public Inductor inductor;

    public Resistor seriesResistor;

    public Resistor parallelResistor;

    public Capacitor parallelCapacitor;

    public RlcBranch(circuit.element.Inductor model) {
        this.inductor = new Inductor(new circuit.element.Inductor());
        seriesResistor = new Resistor(PaintUtil.createResistor(0.0));
        parallelResistor = new Resistor(PaintUtil.createResistor(Double.POSITIVE_INFINITY));
        parallelCapacitor = new Capacitor(new CapacitorModel());
        this.inductor.label = "inductor";
        seriesResistor.label = "seriesResistor";
        parallelResistor.label = "parallelResistor";
        parallelCapacitor.label = "parallelCapacitor";
        children = new CircuitElement[]{this, this.inductor, seriesResistor,
                parallelResistor,
                parallelCapacitor};
        // Loop 1 joins pin 1 to the inductor, parallelResistor and parallelCapacitor. Loop 2 links
        // the inductor to seriesResistor. Loop 3 joins pin 2 to the far ends of seriesResistor,
        // parallelResistor and parallelCapacitor.
        loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(this.inductor, 1),
                        new PartPin(parallelResistor, 1), new PartPin(parallelCapacitor, 1)},
                {new PartPin(this.inductor, 2), new PartPin(seriesResistor, 1)},
                {new PartPin(this, 2),
                        new PartPin(seriesResistor, 2), new PartPin(parallelResistor, 2),
                        new PartPin(parallelCapacitor, 2)}
        };
        setProperties(model);
    }

    @Override
    public void stampAc() {
        // AC stamping stores the summed branch current in m_real.
        m_real = getBranchCurrent();
    }

    @Override
    public void loadParameters() {
        super.loadParameters();
        circuit.element.Inductor m = (circuit.element.Inductor) node;
        // A copy of the child inductor's model receives the inductance and the initial condition,
        // in the unit of the initial-condition property, before it is applied.
        circuit.element.Inductor model2 =
                (circuit.element.Inductor) ((circuit.element.Inductor) inductor.node.clone()).clone();
        circuit.element.Inductor.inductanceProp.setValue(model2, m.inductance);
        ComponentProperty initialConditionProp = circuit.element.Inductor.initialConditionProp;
        initialConditionProp.setValue(model2,
                new Quantity(m.initialCondition.numericValue, initialConditionProp.unit));
        inductor.setProperties(model2);
        // Each resistor gets its resistance from the branch model through a copy of its own model.
        circuit.element.Resistor seriesResistor2 =
                (circuit.element.Resistor) seriesResistor.copyModel().clone();
        circuit.element.Resistor.resistanceProp.setValue(seriesResistor2, m.seriesResistance);
        seriesResistor.setProperties(seriesResistor2);
        circuit.element.Resistor parallelResistor2 =
                (circuit.element.Resistor) parallelResistor.copyModel().clone();
        circuit.element.Resistor.resistanceProp.setValue(parallelResistor2, m.parallelResistance);
        parallelResistor.setProperties(parallelResistor2);
        CapacitorModel parallelCapacitor2 = (CapacitorModel) parallelCapacitor.copyModel().clone();
        // For example, 1 MHz with 1 µH gives 1/((2π·1e6)²·1e-6) ≈ 2.533e-8 F for the capacitor,
        // and an infinite frequency gives 0 F.
        double inductance = m.inductance.numericValue;
        double selfResonantFrequency = m.selfResonantFrequency.numericValue;
        // parallel capacitance that resonates with the inductance at the self-resonant frequency
        CapacitorModel.capacitanceProperty.setValue(parallelCapacitor2,
                Double.isInfinite(selfResonantFrequency) ? new Quantity(0.0, "F") :
                        new Quantity(
                                1.0 / (Math.pow(selfResonantFrequency * 6.283185307179586, 2.0)
                                        * inductance), "F"));
        parallelCapacitor.setProperties(parallelCapacitor2);
    }

    public void setInductance(double inductance) {
        circuit.element.Inductor l = (circuit.element.Inductor) node.clone();
        l.setInductance(inductance);
        setProperties(l);
    }

    @Override
    public double getBranchCurrent() {
        // The capacitor term is its historyCurrent, which is what Capacitor.getBranchCurrent
        // returns.
        double capacitorCurrent = parallelCapacitor.historyCurrent;
        double parallel = parallelResistor.getBranchCurrent() + capacitorCurrent;
        // Sums the series resistor, parallel resistor and capacitor currents; the inductor is not
        // read.
        return seriesResistor.getBranchCurrent() + parallel;
    }

    @Override
    public Object clone() {
        // Points the copy's child fields at the entries with the same index in its own children
        // array.
        RlcBranch rlcBranch = (RlcBranch) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == inductor) {
                rlcBranch.inductor = (Inductor) rlcBranch.children[i];
            }
            if (children[i] == seriesResistor) {
                rlcBranch.seriesResistor = (Resistor) rlcBranch.children[i];
            }
            if (children[i] == parallelResistor) {
                rlcBranch.parallelResistor = (Resistor) rlcBranch.children[i];
            }
            if (children[i] == parallelCapacitor) {
                rlcBranch.parallelCapacitor = (Capacitor) rlcBranch.children[i];
            }
        }
        return rlcBranch;
    }

    @Override
    public Complex getAdmittance() {
        // Sum of the capacitor, parallel resistor and series resistor terms; the inductor
        // contributes nothing here.
        return parallelCapacitor.getAdmittance()
                .add(parallelResistor.getAdmittance())
                .add(seriesResistor.getAdmittance());
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_2;
    }

    @Override
    public String getType() {
        return "L";
    }

    @Override
    public void stampDc() {
        setComplex2(getAdmittance());
    }
}
