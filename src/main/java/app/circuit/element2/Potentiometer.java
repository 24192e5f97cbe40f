/*
 * Builds a three-pin potentiometer from two child resistors whose values split the total
 * resistance by the wiper position, in percent. loadParameters recomputes both sections from the
 * model, and clone rebinds the section fields to the copy's children.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import circuit.element.PotentiometerModel;

public class Potentiometer extends CompositeElement {
    public Resistor lowerSection;

    public Resistor upperSection;

    public double wiperPosition;

    public volatile double totalResistance;

    public Potentiometer(PotentiometerModel model) {
        lowerSection = new Resistor(new circuit.element.Resistor());
        upperSection = new Resistor(new circuit.element.Resistor());
        children = new CircuitElement[]{this, lowerSection, upperSection
        };
        // Pin 1 joins the lower section, pin 2 joins the upper section, and pin 3 joins the far
        // ends of both.
        loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(lowerSection, 1),},
                {new PartPin(this, 2), new PartPin(upperSection, 1),},
                {new PartPin(this, 3),
                        new PartPin(lowerSection, 2), new PartPin(upperSection, 2),},
        };
        setProperties(model);
    }

    @Override
    public void loadParameters() {
        PotentiometerModel model = (PotentiometerModel) this.node;
        totalResistance = model.resistance.numericValue;
        wiperPosition = model.wiperPosition.numericValue;
        // keep the wiper strictly inside the track so neither section becomes zero
        if (wiperPosition < 0.0001) {
            wiperPosition = 0.0001;
        }
        if (wiperPosition > 99.9999) {
            wiperPosition = 99.9999;
        }
        // The lower section takes the remaining share. For example, 10000 Ω at 25 gives 7500 Ω
        // lower and 2500 Ω upper.
        lowerSection.setResistance(((100 - wiperPosition) * totalResistance / 100));
        upperSection.setResistance((wiperPosition * totalResistance / 100));
    }

    @Override
    public Object clone() {
        Potentiometer potentiometer = (Potentiometer) super.clone();
        // Points the copy's section fields at the entries with the same index in its own children
        // array, so the fields and the children stay the same objects.
        for (int i = 0; i < children.length; i++) {
            if (children[i] == lowerSection) {
                potentiometer.lowerSection = (Resistor) potentiometer.children[i];
            }
            if (children[i] == upperSection) {
                potentiometer.upperSection = (Resistor) potentiometer.children[i];
            }
        }
        return potentiometer;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_3;
    }

    @Override
    public String getType() {
        return "R";
    }
}
