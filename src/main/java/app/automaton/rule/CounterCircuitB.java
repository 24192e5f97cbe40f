/*
 * Packages a BitmaskRule as a 14-pin part with its own ground and VCC nodes and two 10 kΩ
 * resistors. Outer pins pass through to the rule pins of the same number, and rule pins 8 and 16
 * to 22 go to ground. Outer pins 3 and 5 are each pulled up to VCC through one resistor. The rule
 * takes ground through setGrid and VCC through its dial's node. clone locates the copied nodes and
 * rule by their slot in children and repeats both assignments.
 */
package app.automaton.rule;

import app.tasks.TextUtil;
import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.cell.PowerGroundElement;
import app.circuit.element2.Resistor;
import app.util.PaintUtil;

public class CounterCircuitB extends PowerGroundElement {
    public BitmaskRule rule;
    public Node vccNode;
    public Node groundNode;
    /**
     * Outer pins; rule pins 8 and 16 are grounded instead of exposed.
     */
    public static int[] pinIds = {1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};

    public CounterCircuitB() {
        this.rule = new BitmaskRule();
        groundNode = new Node("0");
        rule.setGrid(groundNode);
        vccNode = new Node("VCC");
        rule.dial.node = vccNode;
        // res1 pulls outer pin 5 and res2 pulls outer pin 3 up to VCC. Neither has a field, so
        // they are reached only through children.
        Resistor res1 = new Resistor(PaintUtil.createResistor(10000));
        Resistor res2 = new Resistor(PaintUtil.createResistor(10000));

        // clone matches the copied nodes and rule to this order by index.
        children = new CircuitElement[]{this, rule, groundNode, vccNode, res2, res1};

        loops = new PartPin[16][];
        loops[0] = new PartPin[]{new PartPin(this, 7), new PartPin(rule, 7)};
        loops[1] = new PartPin[]{new PartPin(this, 1), new PartPin(rule, 1)};
        loops[2] = new PartPin[]{new PartPin(this, 2), new PartPin(rule, 2)};
        loops[3] = new PartPin[]{new PartPin(this, 6), new PartPin(rule, 6)};
        loops[4] = new PartPin[]{new PartPin(this, 13), new PartPin(rule, 13)};
        loops[5] = new PartPin[]{new PartPin(this, 12), new PartPin(rule, 12)};
        loops[6] = new PartPin[]{new PartPin(this, 11), new PartPin(rule, 11)};
        loops[7] = new PartPin[]{new PartPin(this, 10), new PartPin(rule, 10)};
        loops[8] = new PartPin[]{new PartPin(this, 9), new PartPin(rule, 9)};
        loops[9] = new PartPin[]{new PartPin(this, 15), new PartPin(rule, 15)};
        loops[10] = new PartPin[]{new PartPin(this, 14), new PartPin(rule, 14)};
        // Ground net for the rule's pin 8 and pins 16 to 22.
        loops[11] = new PartPin[]{new PartPin(rule, 8), new PartPin(groundNode, 1), new PartPin(rule, 20),
                new PartPin(rule, 19), new PartPin(rule, 18), new PartPin(rule, 17), new PartPin(rule, 16),
                new PartPin(rule, 22), new PartPin(rule, 21)};
        loops[12] = new PartPin[]{new PartPin(this, 3), new PartPin(rule, 3),
                new PartPin(res2, 1)};
        loops[13] = new PartPin[]{new PartPin(this, 4), new PartPin(rule, 4)};
        loops[14] = new PartPin[]{new PartPin(this, 5), new PartPin(rule, 5),
                new PartPin(res1, 1)};
        // VCC net holding the far ends of both pull-up resistors.
        loops[15] = new PartPin[]{new PartPin(vccNode, 1), new PartPin(res1, 2), new PartPin(res2, 2)};
    }

    @Override
    public Object clone() {
        // Index i in the original children is taken to hold the copy of that child in
        // counter.children. Both nodes are found before the rule so the rule loop can rewire it to
        // the copies.
        CounterCircuitB counter = (CounterCircuitB) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == groundNode) {
                counter.groundNode = (Node) counter.children[i];
            }
            if (children[i] == vccNode) {
                counter.vccNode = (Node) counter.children[i];
            }
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] == rule) {
                counter.rule = (BitmaskRule) counter.children[i];
                counter.rule.dial.node = counter.vccNode;
                counter.rule.setGrid(counter.groundNode);
            }
        }
        return counter;
    }

    @Override
    public int[] getPinIndexes() {
        // Passes TextUtil.check the condition that pinIds is non-empty before returning the shared
        // array.
        TextUtil.check(pinIds.length > 0);
        return pinIds;
    }

    @Override
    public Node getGroundPin() {
        return groundNode;
    }

    @Override
    public Node getPowerPin() {
        return vccNode;
    }
}
