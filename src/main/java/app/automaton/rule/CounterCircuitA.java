/*
 * Packages a CounterChip with its own ground and VCC nodes as a 14-pin part. The constructor ties
 * each outer pin straight through to the chip pin of the same number. It ties chip pin 8 and pins
 * 17 to 20 to ground and pin 16 to VCC, then wires both nodes into the chip's latches and
 * generators. clone locates the copied nodes and chip by their slot in children and rewires them.
 */
package app.automaton.rule;

import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.cell.PowerGroundElement;

public class CounterCircuitA extends PowerGroundElement {
    public CounterChip chip;
    public Node vccNode;
    public Node groundNode;
    /**
     * Outer pins; 8 and 16 are left out because those chip pins go to ground and VCC instead.
     */
    public static final int[] pinIds = {1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15};

    public CounterCircuitA() {
        this.chip = new CounterChip();
        groundNode = new Node("0");
        // Ground becomes every latch's in node and every generator's low source; VCC, below,
        // becomes the out node and high source.
        chip.setNodeB(groundNode);
        vccNode = new Node("VCC");
        chip.setNodeA(vccNode);

        // clone finds each copied node and the chip by its index in this array, so the order
        // matters.
        children = new CircuitElement[]{this, chip, groundNode, vccNode};

        loops = new PartPin[16][];
        loops[0] = new PartPin[]{new PartPin(this, 7), new PartPin(chip, 7)};
        loops[1] = new PartPin[]{new PartPin(this, 9), new PartPin(chip, 9)};
        loops[2] = new PartPin[]{new PartPin(this, 5), new PartPin(chip, 5)};
        loops[3] = new PartPin[]{new PartPin(this, 3), new PartPin(chip, 3)};
        loops[4] = new PartPin[]{new PartPin(this, 14), new PartPin(chip, 14)};
        loops[5] = new PartPin[]{new PartPin(this, 12), new PartPin(chip, 12)};
        loops[6] = new PartPin[]{new PartPin(this, 6), new PartPin(chip, 6)};
        loops[7] = new PartPin[]{new PartPin(this, 2), new PartPin(chip, 2)};
        loops[8] = new PartPin[]{new PartPin(this, 15), new PartPin(chip, 15)};
        loops[9] = new PartPin[]{new PartPin(this, 11), new PartPin(chip, 11)};
        loops[10] = new PartPin[]{new PartPin(this, 4), new PartPin(chip, 4)};
        loops[11] = new PartPin[]{new PartPin(this, 1), new PartPin(chip, 1)};
        loops[12] = new PartPin[]{new PartPin(this, 13), new PartPin(chip, 13)};
        loops[13] = new PartPin[]{new PartPin(this, 10), new PartPin(chip, 10)};
        // Ground net joining the chip's reference pin 8 with pins 17 to 20, the partners that
        // getMatrixValue reports negated.
        loops[14] = new PartPin[]{new PartPin(groundNode, 1), new PartPin(chip, 8), new PartPin(chip, 17),
                new PartPin(chip, 18), new PartPin(chip, 19), new PartPin(chip, 20)};
        loops[15] = new PartPin[]{new PartPin(vccNode, 1), new PartPin(chip, 16)};
    }

    @Override
    public Object clone() {
        // Index i of the original children is taken to hold the copy of that child in
        // counter.children. Both nodes are located first because the chip loop below needs the
        // copied nodes for setNodeA and setNodeB.
        CounterCircuitA counter = (CounterCircuitA) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == groundNode) {
                counter.groundNode = (Node) counter.children[i];
            }
            if (children[i] == vccNode) {
                counter.vccNode = (Node) counter.children[i];
            }
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i] == chip) {
                counter.chip = (CounterChip) counter.children[i];
                counter.chip.setNodeA(counter.vccNode);
                counter.chip.setNodeB(counter.groundNode);
            }
        }
        return counter;
    }

    @Override
    public int[] getPinIndexes() {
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
