/*
 * Wraps a ChannelOne register in a part with its own ground node "0" and power node "VCC", which
 * the constructor passes to the chip's setGroundNet and setPowerNet. loops joins each of the
 * fourteen outer pins to the chip pin with the same number, and the two nodes to chip pins 8 and
 * 16. clone() locates the copied nodes and chip by position in children and rewires the chip,
 * since ChannelOne.clone leaves its new latches and driver without nodes.
 */
package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.cell.PowerGroundElement;

public class Sn74hc166Behavior extends PowerGroundElement {
    /**
     * Same fourteen pins that loops joins to the chip; pins 8 and 16 go to the internal nodes.
     */
    static final public int[] pinIds = new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};
    public Node powerNet;
    public Node groundNet;
    /**
     * Initialized before the constructor body runs, so the constructor can wire it.
     */
    public ChannelOne chip = new ChannelOne();

    public Sn74hc166Behavior() {
        this.chip.setGroundNet(this.groundNet = new Node("0"));
        this.chip.setPowerNet(this.powerNet = new Node("VCC"));
        this.children = new CircuitElement[]{this, this.chip, this.groundNet, this.powerNet};
        // Starts with the pins ChannelOne reads as controls (9, 7, 6, 15, 1) and the pin it drives
        // (13), then lists the data pins. The order differs from pinIds, but each outer pin still
        // pairs with the chip pin of the same number.
        this.loops = new PartPin[][]{
                {new PartPin(this, 9), new PartPin(this.chip, 9)},
                {new PartPin(this, 7), new PartPin(this.chip, 7)},
                {new PartPin(this, 6), new PartPin(this.chip, 6)},
                {new PartPin(this, 15), new PartPin(this.chip, 15)},
                {new PartPin(this, 1), new PartPin(this.chip, 1)},
                {new PartPin(this, 13), new PartPin(this.chip, 13)},
                {new PartPin(this, 2), new PartPin(this.chip, 2)},
                {new PartPin(this, 3), new PartPin(this.chip, 3)},
                {new PartPin(this, 4), new PartPin(this.chip, 4)},
                {new PartPin(this, 5), new PartPin(this.chip, 5)},
                {new PartPin(this, 10), new PartPin(this.chip, 10)},
                {new PartPin(this, 11), new PartPin(this.chip, 11)},
                {new PartPin(this, 12), new PartPin(this.chip, 12)},
                {new PartPin(this, 14), new PartPin(this.chip, 14)},
                {new PartPin(this.groundNet, 1), new PartPin(this.chip, 8)},
                {new PartPin(this.powerNet, 1), new PartPin(this.chip, 0x10)}};
    }

    @Override
    public Object clone() {
        Sn74hc166Behavior copy = (Sn74hc166Behavior) super.clone();
        // Matches objects by index, relying on copy.children mirroring children position for
        // position.
        for (int i = 0; i < children.length; ++i) {
            if (children[i] == groundNet)
                copy.groundNet = ((Node) copy.children[i]);
            if (children[i] == powerNet)
                copy.powerNet = ((Node) copy.children[i]);
        }
        // Must follow the node loop, because setPowerNet and setGroundNet need the copy's nodes.
        for (int i = 0; i < children.length; ++i) {
            if (children[i] == chip) {
                copy.chip = (ChannelOne) copy.children[i];
                copy.chip.setPowerNet(copy.powerNet);
                copy.chip.setGroundNet(copy.groundNet);
            }
        }
        return copy;
    }

    @Override
    public Node getGroundPin() {
        return groundNet;
    }

    @Override
    public Node getPowerPin() {
        return powerNet;
    }

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }
}
