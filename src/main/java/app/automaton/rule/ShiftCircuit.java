/*
 * Wraps a ToggleRule as an 8-pin part with a 2 MΩ and a 1 MΩ resistor in series from pin 1 to pin
 * 8, their junction on pin 5. Rule pin 9 is tied to pin 1, and the other rule pins pass straight
 * through to the outer pins of the same number.
 */
package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.util.PaintUtil;

public class ShiftCircuit extends CompositeElement {
    public ShiftCircuit() {
        ToggleRule rule = new ToggleRule();
        final Resistor res1 = new Resistor(PaintUtil.createResistor(2e6));
        final Resistor res2 = new Resistor(PaintUtil.createResistor(1e6));

        children = new CircuitElement[] {
                this, rule, res1, res2,
        };

        loops = new PartPin[8][];
        // This net also carries rule pin 9, so that rule pin has no outer pin of its own.
        loops[0] = new PartPin[] {
                new PartPin(this, 1), new PartPin(rule, 1),
                new PartPin(rule, 9), new PartPin(res1, 2),
        };
        loops[1] = new PartPin[] {
                new PartPin(this, 2), new PartPin(rule, 2),
        };
        loops[2] = new PartPin[] {
                new PartPin(this, 3), new PartPin(rule, 3),
        };
        loops[3] = new PartPin[] {
                new PartPin(this, 4), new PartPin(rule, 4),
        };
        // Divider tap: with no current into rule pin 5, pin 5 sits one third of the way from pin 8
        // to pin 1. For example, 9 on pin 1 and 0 on pin 8 give 3 here.
        loops[4] = new PartPin[] {
                new PartPin(this, 5), new PartPin(res1, 1),
                new PartPin(res2, 2), new PartPin(rule, 5),
        };
        loops[5] = new PartPin[] {
                new PartPin(this, 6), new PartPin(rule, 6),
        };
        loops[6] = new PartPin[] {
                new PartPin(this, 7), new PartPin(rule, 7),
        };
        // Bottom of the divider: res2 runs from here up to pin 5.
        loops[7] = new PartPin[] {
                new PartPin(this, 8), new PartPin(rule, 8),
                new PartPin(res2, 1),
        };
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_8;
    }

    @Override
    public String getType() {
        return "U";
    }
}
