/*
 * Wraps a CounterRule in a part with its own ground node "0" and power node "VCC". The constructor
 * hands both nodes to the chip and records in loops which outer pin joins which chip pin. Outer
 * pins 1 to 7 and 9 to 15 each connect to the chip pin with the same number; the ground node takes
 * chip pins 8 and 17 to 20, and the power node takes chip pin 16. clone() finds the copied nodes
 * and chip by their position in children and rewires the chip to them.
 */
package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.cell.PowerGroundElement;

public class Sn74hc161Renderer extends PowerGroundElement {
    /**
     * Fourteen outer pins. Pins 8 and 16 are left out because loops joins them to the internal
     * ground and power nodes instead.
     */
    static final public int[] pinIds = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};

    public Sn74hc161Renderer() {
        // chip is already set at this point: field initializers run before the constructor body,
        // even though its declaration appears further down.
        this.chip.setSecondaryGrid(this.groundNet = new Node("0"));
        this.chip.setPrimaryGrid(this.powerNet = new Node("VCC"));
        this.children = new CircuitElement[]{this, this.chip, this.groundNet, this.powerNet};
        this.loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(this.chip, 1)},
                {new PartPin(this, 2), new PartPin(this.chip, 2)},
                {new PartPin(this, 3), new PartPin(this.chip, 3)},
                {new PartPin(this, 4), new PartPin(this.chip, 4)},
                {new PartPin(this, 5), new PartPin(this.chip, 5)},
                {new PartPin(this, 6), new PartPin(this.chip, 6)},
                {new PartPin(this, 7), new PartPin(this.chip, 7)},
                {new PartPin(this.groundNet, 1), new PartPin(this.chip, 8), new PartPin(this.chip, 0x11),
                        new PartPin(this.chip, 0x12), new PartPin(this.chip, 0x13), new PartPin(this.chip, 0x14)},
                {new PartPin(this, 9), new PartPin(this.chip, 9)},
                {new PartPin(this, 10), new PartPin(this.chip, 10)},
                {new PartPin(this, 11), new PartPin(this.chip, 11)},
                {new PartPin(this, 12), new PartPin(this.chip, 12)},
                {new PartPin(this, 13), new PartPin(this.chip, 13)},
                {new PartPin(this, 14), new PartPin(this.chip, 14)},
                {new PartPin(this, 15), new PartPin(this.chip, 15)},
                {new PartPin(this.powerNet, 1), new PartPin(this.chip, 0x10)}};
    }

    @Override
    public Object clone() {
        Sn74hc161Renderer copy = (Sn74hc161Renderer) super.clone();
        for (int i = 0; i < this.children.length; ++i) {
            // Relies on copy.children holding, at each index, the copy of the object at the same
            // index in children.
            if (this.children[i] == this.groundNet)
                copy.groundNet = (Node) copy.children[i];
            if (this.children[i] == this.powerNet)
                copy.powerNet = (Node) copy.children[i];
        }
        // Runs after the node loop, so the chip is wired to the copy's nodes and not to this
        // part's nodes.
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i] == this.chip) {
                copy.chip = (CounterRule) copy.children[i];
                copy.chip.setPrimaryGrid(copy.powerNet);
                copy.chip.setSecondaryGrid(copy.groundNet);
            }
        }
        return copy;
    }

    @Override
    public Node getGroundPin() {
        return this.groundNet;
    }

    @Override
    public Node getPowerPin() {
        return this.powerNet;
    }

    public Node powerNet;
    public Node groundNet;
    public CounterRule chip = new CounterRule();

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }
}
