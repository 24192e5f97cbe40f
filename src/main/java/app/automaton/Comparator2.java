/*
 * Models a two-state output stage powered from a supply node and a ground node. Each evaluation
 * compares one input pin against the midpoint of the two rail voltages and drives pin 1 to the
 * matching rail. Pin 4 selects which input is compared: pin 3 when pin 4 is above the midpoint,
 * pin 2 otherwise. The chosen rail is also written into an internal voltage source wired from pin
 * 1 to ground. setRange must run first, because it reads the rails and seeds a random starting
 * output.
 */
package app.automaton;

import app.automaton.cell.PowerGroundElement;

public class Comparator2 extends PowerGroundElement {
    public VoltageSource feedback = new VoltageSource(true);
    public static final int[] pinIds = {1, 2, 3, 4};
    public double lastVoltage;
    public double nextVoltage;
    public Node groundNode;
    public Node supplyNode;

    public Comparator2() {
        this.groundNode = new Node("0");
        this.supplyNode = new Node("VCC");
        this.children = new CircuitElement[] {this, this.supplyNode, this.groundNode, this.feedback};
        // Loop groups wire the feedback source between output pin 1 and the ground node, while
        // pins 2 to 4 each sit in a group of their own.
        this.loops = new PartPin[][] {{new PartPin(this.supplyNode, 1)}, {new PartPin(this, 1), new PartPin(this.feedback, 1)}, {new PartPin(this, 2)}, {new PartPin(this, 3)}, {new PartPin(this, 4)}, {new PartPin(this.groundNode, 1), new PartPin(this.feedback, 2)}};
    }

    @Override
    public double evaluate() {
        CircuitSolver.Node inNode = this.pins[2].node;
        CircuitSolver.Node oldNode = this.pins[3].node;
        CircuitSolver.Node nonInvNode = this.pins[4].node;
        // Midpoint threshold: with ground at 0 V and supply at 5 V, vref is 2.5, so pin 4 at 3 V
        // routes pin 3, and pin 3 at 1 V then gives an output of 0 V.
        double vref = (this.nextVoltage + this.lastVoltage) / 2.0D;
        double mainVoltage;
        if (nonInvNode.voltage > vref) {
            mainVoltage = oldNode.voltage > vref ? this.nextVoltage : this.lastVoltage;
        } else {
            mainVoltage = inNode.voltage > vref ? this.nextVoltage : this.lastVoltage;
        }

        this.feedback.level = mainVoltage - this.lastVoltage;
        CircuitSolver.Node mainNode = this.pins[1].node;
        // Returns how far the output moved during this call, so zero means the output already
        // matched the chosen rail.
        double delta = Math.abs(mainNode.voltage - mainVoltage);
        mainNode.voltage = mainVoltage;
        return delta;
    }

    @Override
    public Object clone() {
        Comparator2 result = (Comparator2) super.clone();

        // Matches entries by position so the clone's fields name the elements in its own children
        // array rather than the original's.
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i] == this.groundNode) {
                result.groundNode = (Node) result.children[i];
            }

            if (this.children[i] == this.supplyNode) {
                result.supplyNode = (Node) result.children[i];
            }

            if (this.children[i] == this.feedback) {
                result.feedback = (VoltageSource) result.children[i];
            }
        }

        return result;
    }

    @Override
    public void setRange(double time, double dt) throws SolverException {
        super.setRange(time, dt);
        this.lastVoltage = this.getGroundVoltage();
        this.nextVoltage = this.getPowerVoltage();
        // the output starts in a random state
        boolean multiplier = Math.random() >= 0.5D;
        double assignedValue = multiplier ? this.nextVoltage : this.lastVoltage;
        this.feedback.level = assignedValue - this.lastVoltage;
        this.getPinSignal(1).node.voltage = assignedValue;
    }

    @Override
    public Node getGroundPin() {
        return this.groundNode;
    }

    @Override
    public Node getPowerPin() {
        return this.supplyNode;
    }

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }
}
