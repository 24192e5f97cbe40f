/*
 * Builds an 18-pin part from a DiffusionRule, a resistor network, a current-controlled current
 * source and a voltage source at level 1.25. Ten outer pins, 1 and 10 to 18, each reach a shared
 * node on pin 3 through their own 10 kΩ resistor. That node runs through a 1 Ω resistor to an
 * internal node that also feeds rule pin 19 and source pin 1. A 100 kΩ resistor bridges pins 9 and
 * 2, and the voltage source links pin 8 to the controlled source's pin 4. All wiring is fixed in
 * the constructor through the loops table.
 */
package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.automaton.ValueElementBase;
import app.automaton.VoltageSource;
import app.sim.controlled.CurrentControlledCurrentSource;
import app.sim.controlled.CurrentControlledSourceBase;
import app.circuit.element2.Resistor;
import app.util.PaintUtil;

public class LadderCircuit extends CompositeElement {

    public LadderCircuit() {
        DiffusionRule rule = new DiffusionRule();
        final Resistor res1 = new Resistor(PaintUtil.createResistor(100e3));
        // res2 is the only 1 Ω part; it sits alone between the pin 3 node and the internal node of
        // loops[2].
        final Resistor res2 = new Resistor(PaintUtil.createResistor(1));
        final Resistor res3 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res4 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res5 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res6 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res7 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res8 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res9 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res10 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res11 = new Resistor(PaintUtil.createResistor(10e3));
        final Resistor res12 = new Resistor(PaintUtil.createResistor(10e3));

        // Its four pins are spread over three nets: pin 1 on the internal node, pins 2 and 3
        // together on pin 7, and pin 4 on the voltage source.
        final CurrentControlledSourceBase source = new CurrentControlledCurrentSource();
        source.setControlValue(100);

        // Level 1.25 sits between pin 8, on this source's pin 2, and the controlled source's pin
        // 4, on its pin 1.
        ValueElementBase voltageSource = new VoltageSource(false);
        voltageSource.level = 1.25;

        // The composite itself comes first, so loops can refer to its own outer pins through this.
        children = new CircuitElement[] {
                this, rule, res1, res2, res3,
                res4, res5, res6, res7, res8, res9, res10, res11, res12,
                source, voltageSource
        };

        // Twenty nets in all: eighteen carry an outer pin, while loops[2] and loops[8] are
        // internal and hold no pin of this.
        loops = new PartPin[20][];
        loops[0] = new PartPin[] {
                new PartPin(this, 2),
                new PartPin(rule, 2),
                new PartPin(res1, 2),
        };
        // Shared node joining rule pin 3, one end of res2 and pin 2 of all ten 10 kΩ resistors
        // res3 to res12.
        loops[1] = new PartPin[] {
                new PartPin(this, 3),
                new PartPin(rule, 3),
                new PartPin(res2, 1),

                new PartPin(res3, 2),
                new PartPin(res4, 2),
                new PartPin(res5, 2),
                new PartPin(res6, 2),
                new PartPin(res7, 2),
                new PartPin(res8, 2),
                new PartPin(res9, 2),
                new PartPin(res10, 2),
                new PartPin(res11, 2),
                new PartPin(res12, 2)
        };
        // Internal node reached from outside only through res2; rule pin 19 has no outer pin.
        loops[2] = new PartPin[] {
                new PartPin(res2, 2),
                new PartPin(source, 1),
                new PartPin(rule, 19)
        };
        loops[3] = new PartPin[] {
                new PartPin(this, 4),
                new PartPin(rule, 4)
        };
        loops[4] = new PartPin[] {
                new PartPin(this, 5),
                new PartPin(rule, 5)
        };
        loops[5] = new PartPin[] {
                new PartPin(this, 6),
                new PartPin(rule, 6)
        };
        // Source pins 2 and 3 both land here, so they are joined together at pin 7.
        loops[6] = new PartPin[] {
                new PartPin(this, 7),
                new PartPin(rule, 7),
                new PartPin(source, 2),
                new PartPin(source, 3),
        };
        loops[7] = new PartPin[] {
                new PartPin(this, 8),
                new PartPin(rule, 8),
                new PartPin(voltageSource, 2),
        };
        // Internal net joining only the voltage source and the controlled source.
        loops[8] = new PartPin[] {
                new PartPin(voltageSource, 1),
                new PartPin(source, 4),
        };
        loops[9] = new PartPin[] {
                new PartPin(this, 9),
                new PartPin(rule, 9),
                new PartPin(res1, 1),
        };
        // First of ten nets pairing an outer pin, the same rule pin and the free end of one 10 kΩ
        // resistor. Pin 1 goes with res3, then pins 18 down to 10 go with res4 to res12.
        loops[10] = new PartPin[] {
                new PartPin(this, 1),
                new PartPin(rule, 1),
                new PartPin(res3, 1),
        };
        loops[11] = new PartPin[] {
                new PartPin(this, 18),
                new PartPin(rule, 18),
                new PartPin(res4, 1),
        };
        loops[12] = new PartPin[] {
                new PartPin(this, 17),
                new PartPin(rule, 17),
                new PartPin(res5, 1),
        };
        loops[13] = new PartPin[] {
                new PartPin(this, 16),
                new PartPin(rule, 16),
                new PartPin(res6, 1),
        };
        loops[14] = new PartPin[] {
                new PartPin(this, 15),
                new PartPin(rule, 15),
                new PartPin(res7, 1),
        };
        loops[15] = new PartPin[] {
                new PartPin(this, 14),
                new PartPin(rule, 14),
                new PartPin(res8, 1),
        };
        loops[16] = new PartPin[] {
                new PartPin(this, 13),
                new PartPin(rule, 13),
                new PartPin(res9, 1),
        };
        loops[17] = new PartPin[] {
                new PartPin(this, 12),
                new PartPin(rule, 12),
                new PartPin(res10, 1),
        };
        loops[18] = new PartPin[] {
                new PartPin(this, 11),
                new PartPin(rule, 11),
                new PartPin(res11, 1),
        };
        loops[19] = new PartPin[] {
                new PartPin(this, 10),
                new PartPin(rule, 10),
                new PartPin(res12, 1),
        };
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_18;
    }

    @Override
    public String getType() {
        return "U";
    }
}
