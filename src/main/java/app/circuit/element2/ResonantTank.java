/*
 * Builds a two-pin resonator from four children: a series path of the firstBranch capacitor, the
 * secondBranch inductive branch and the fourthBranch resistor between the outer pins, with
 * thirdBranch in parallel across the same pins. loadParameters turns the resonator model's values
 * into properties of those children.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import circuit.element.CapacitorModel;
import circuit.element.ResonatorModel;

public class ResonantTank extends CompositeElement {
    public Capacitor firstBranch;
    public RlcBranch secondBranch;
    public InductorNetwork thirdBranch;
    public Resistor fourthBranch;

    public ResonantTank() {
        firstBranch = new Capacitor(new CapacitorModel());
        secondBranch = new RlcBranch(new circuit.element.Inductor());
        CapacitorModel capModel = new CapacitorModel();
        capModel.setSeriesResistance(1.0E-3d);
        // thirdBranch is built from a capacitor model with a 1e-3 series resistance.
        thirdBranch = new InductorNetwork(capModel);
        fourthBranch = new Resistor(new circuit.element.Resistor());
        children = new CircuitElement[]{this, firstBranch, secondBranch, fourthBranch, thirdBranch};
        loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(firstBranch, 1), new PartPin(thirdBranch, 1)}, new PartPin[]{new PartPin(firstBranch, 2), new PartPin(secondBranch, 1)}, new PartPin[]{new PartPin(secondBranch, 2), new PartPin(fourthBranch, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(fourthBranch, 2), new PartPin(thirdBranch, 2)}};
    }

    @Override
    public void loadParameters() {
        ResonatorModel m = (ResonatorModel) node;
        double cs = m.shuntCapacitanceValue.numericValue;
        double cm = m.motionCapacitanceValue.numericValue;
        double ang = 6.283185307179586d * m.frequencyValue.numericValue;
        // With parallel resonance, q is cm in series with load plus shunt capacitance: cm 1e-9 and
        // load+cs 1e-9 give 0.5e-9; otherwise q is cm.
        double q = m.parallelResonantValue.enabled ? 1.0d / ((1.0d / cm) + (1.0d / (m.loadCapacitanceValue.numericValue + cs))) : cm;
        // Chooses l so l and q resonate at the given frequency: ω = 1e6 rad/s and q = 1e-9 F give
        // l = 1/(1e12·1e-9) = 1e-3 H.
        double l = 1.0d / (Math.pow(ang, 2.0d) * q);
        firstBranch.setProperty(CapacitorModel.capacitanceProperty, cm);
        fourthBranch.setProperty(circuit.element.Resistor.resistanceProp, m.esrValue.numericValue);
        secondBranch.setProperty(circuit.element.Inductor.inductanceProp, l);
        thirdBranch.setProperty(CapacitorModel.capacitanceProperty, cs);
    }

    @Override
    public Object clone() {
        ResonantTank copy = (ResonantTank) super.clone();
        // children lists fourthBranch before thirdBranch, so each field is matched by identity
        // rather than by position.
        for (int i = 0; i < children.length; i++) {
            if (children[i] == firstBranch) {
                copy.firstBranch = (Capacitor) copy.children[i];
            }
            if (children[i] == secondBranch) {
                copy.secondBranch = (RlcBranch) copy.children[i];
            }
            if (children[i] == fourthBranch) {
                copy.fourthBranch = (Resistor) copy.children[i];
            }
            if (children[i] == thirdBranch) {
                copy.thirdBranch = (InductorNetwork) copy.children[i];
            }
        }
        return copy;
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_2;
    }

    @Override
    public String getType() {
        return "Y";
    }
}
