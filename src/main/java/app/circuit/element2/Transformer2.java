/*
 * Models a four-pin two-winding transformer from two coupling sources, four leakage branches and
 * two series resistors. Pins 1 and 2 form one winding and pins 3 and 4 the other. On each winding,
 * pins 3 and 4 of one coupling source sit across the winding after its resistor, while pins 1 and
 * 2 of the other coupling source lie in series between that winding's two leakage branches.
 * loadParameters reads the model once and sets the resistances, the two coupling values and the
 * four leakage inductances from the turns and the coupling coefficient.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.sim.controlled.VoltageControlledSourceBase;
import app.sim.controlled.VoltageControlledVoltageSource;
import circuit.element.InductorComponent;

import app.util.PaintUtil;

public class Transformer2 extends AbstractTerminalElement {
    public double inductance;
    public double secondaryTurns;
    public double primaryTurns;
    public double couplingCoefficient;
    public VoltageControlledSourceBase primaryCoupling;
    public VoltageControlledSourceBase secondaryCoupling;
    public RlcBranch primaryLeakageInductor1;
    public RlcBranch secondaryLeakageInductor1;
    public RlcBranch primaryLeakageInductor2;
    public RlcBranch secondaryLeakageInductor2;
    public Resistor primaryResistor;
    public Resistor secondaryResistor;

    public Transformer2(InductorComponent model) {
        primaryCoupling = new VoltageControlledVoltageSource();
        secondaryCoupling = new VoltageControlledVoltageSource();
        primaryLeakageInductor1 = new RlcBranch(new circuit.element.Inductor());
        secondaryLeakageInductor1 = new RlcBranch(new circuit.element.Inductor());
        primaryLeakageInductor2 = new RlcBranch(new circuit.element.Inductor());
        secondaryLeakageInductor2 = new RlcBranch(new circuit.element.Inductor());
        // Both resistors start at 0.001 and are overwritten by loadParameters.
        primaryResistor = new Resistor(PaintUtil.createResistorModel(0.001d));
        secondaryResistor = new Resistor(PaintUtil.createResistorModel(0.001d));
        primaryLeakageInductor1.label = "primaryLeakageInductor1";
        primaryLeakageInductor2.label = "primaryLeakageInductor2";
        secondaryLeakageInductor1.label = "secondaryLeakageInductor1";
        secondaryLeakageInductor2.label = "secondaryLeakageInductor2";
        primaryResistor.label = "primaryResistor";
        secondaryResistor.label = "secondaryResistor";
        children = new CircuitElement[]{this, primaryCoupling, secondaryCoupling, primaryLeakageInductor1, secondaryLeakageInductor1, primaryLeakageInductor2, secondaryLeakageInductor2, primaryResistor, secondaryResistor};
        // Primary: pin 1, primaryResistor, then primaryLeakageInductor1, secondaryCoupling 1–2 and
        // primaryLeakageInductor2 to pin 2, with primaryCoupling 3–4 across from the resistor's
        // far end to pin 2; the secondary mirrors this with the coupling roles swapped.
        loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(primaryResistor, 1)}, new PartPin[]{new PartPin(primaryResistor, 2), new PartPin(primaryLeakageInductor1, 1), new PartPin(primaryCoupling, 3)}, new PartPin[]{new PartPin(primaryLeakageInductor1, 2), new PartPin(secondaryCoupling, 1)}, new PartPin[]{new PartPin(secondaryCoupling, 2), new PartPin(primaryLeakageInductor2, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(primaryLeakageInductor2, 2), new PartPin(primaryCoupling, 4)}, new PartPin[]{new PartPin(this, 3), new PartPin(secondaryResistor, 1)}, new PartPin[]{new PartPin(secondaryResistor, 2), new PartPin(secondaryLeakageInductor1, 1), new PartPin(secondaryCoupling, 3)}, new PartPin[]{new PartPin(secondaryLeakageInductor1, 2), new PartPin(primaryCoupling, 1)}, new PartPin[]{new PartPin(primaryCoupling, 2), new PartPin(secondaryLeakageInductor2, 1)}, new PartPin[]{new PartPin(this, 4), new PartPin(secondaryCoupling, 4), new PartPin(secondaryLeakageInductor2, 2)}};
        setProperties(model);
    }

    @Override
    public void loadParameters() {
        InductorComponent model = (InductorComponent) this.node;
        inductance = model.primaryInductanceValue.numericValue;
        // secondaryTurns receives the model's primary turns value and primaryTurns its secondary
        // turns value; all ratios below use these fields as assigned.
        secondaryTurns = model.primaryTurnsValue.numericValue;
        primaryTurns = model.secondaryTurnsValue.numericValue;
        couplingCoefficient = model.couplingValue.numericValue;
        primaryResistor.setResistance(model.primaryResistanceValue.numericValue);
        secondaryResistor.setResistance(model.secondaryResistanceValue.numericValue);
        // With k 0.9, primaryTurns 2 and secondaryTurns 1, primaryCoupling gets 1.8 and
        // secondaryCoupling 0.45.
        primaryCoupling.setControlValue((couplingCoefficient * primaryTurns) / secondaryTurns);
        secondaryCoupling.setControlValue((couplingCoefficient * secondaryTurns) / primaryTurns);
        // Leakage factor 1 - k^2, split evenly between the two leakage inductors of each winding.
        double phi = 1.0d - (couplingCoefficient * couplingCoefficient);
        double l1 = inductance;
        // Continuing the example, inductance 1e-3 gives l2 = 1e-3·(2/1)² = 4e-3.
        double l2 = inductance * Math.pow(primaryTurns / secondaryTurns, 2.0d);
        // phi is 1 - 0.81 = 0.19, so each primary leakage branch gets 9.5e-5 and each secondary
        // one 3.8e-4; k = 1 gives zero leakage.
        primaryLeakageInductor1.setInductance((l1 * phi) / 2.0d);
        secondaryLeakageInductor1.setInductance((l2 * phi) / 2.0d);
        primaryLeakageInductor2.setInductance((l1 * phi) / 2.0d);
        secondaryLeakageInductor2.setInductance((l2 * phi) / 2.0d);
    }

    public InductorComponent copyTransformer() {
        // Returns a clone of the model node cast to InductorComponent.
        return (InductorComponent) node.clone();
    }

    @Override
    public Object clone() {
        Transformer2 copy = (Transformer2) super.clone();
        // Each of the eight child fields is rebound to the copy's child at the same index, matched
        // by identity.
        for (int i = 0; i < children.length; i++) {
            if (children[i] == primaryCoupling) {
                copy.primaryCoupling = (VoltageControlledSourceBase) copy.children[i];
            }
            if (children[i] == secondaryCoupling) {
                copy.secondaryCoupling = (VoltageControlledSourceBase) copy.children[i];
            }
            if (children[i] == primaryLeakageInductor1) {
                copy.primaryLeakageInductor1 = (RlcBranch) copy.children[i];
            }
            if (children[i] == secondaryLeakageInductor1) {
                copy.secondaryLeakageInductor1 = (RlcBranch) copy.children[i];
            }
            if (children[i] == primaryLeakageInductor2) {
                copy.primaryLeakageInductor2 = (RlcBranch) copy.children[i];
            }
            if (children[i] == secondaryLeakageInductor2) {
                copy.secondaryLeakageInductor2 = (RlcBranch) copy.children[i];
            }
            if (children[i] == primaryResistor) {
                copy.primaryResistor = (Resistor) copy.children[i];
            }
            if (children[i] == secondaryResistor) {
                copy.secondaryResistor = (Resistor) copy.children[i];
            }
        }
        return copy;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_4;
    }
}
