/*
 * Models a delay cell as a small subcircuit of a voltage-controlled switch, a voltage-controlled
 * voltage source, a 12 MΩ resistor and its own ground and VCC nodes, wired together through the
 * loops table. The constructor creates the parts and fixes the wiring. clone points the copy's
 * fields at its own children. setRange takes the switch threshold from the two supply voltages
 * once the ground node's pin 1 has a signal.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SolverException;
import app.sim.controlled.VoltageControlledSourceBase;
import app.sim.controlled.VoltageControlledVoltageSource;
import app.circuit.element2.Resistor;
import app.circuit.switches.SwitchElement;
import app.circuit.switches.VoltageControlledSwitch;
import app.util.PaintUtil;

public class DelayElement extends PowerGroundElement {
    public Node groundNode, vccNode;
    public SwitchElement delayModel;

    public DelayElement() {
        // The switch runs between 1e12 Ω when off and 1 Ω when on, so it behaves as an open or
        // closed contact between its pins.
        delayModel = new VoltageControlledSwitch();
        delayModel.offResistance = 1e12;
        delayModel.updateResistance();
        delayModel.onResistance = 1;
        delayModel.updateResistance();

        groundNode = (Node) new Node("0").clone();
        groundNode.setPrefix(depth);
        vccNode = (Node) new Node("VCC").clone();
        vccNode.setPrefix(depth);
        Resistor r2 = new Resistor(PaintUtil.createResistorModel(12e6));
        VoltageControlledSourceBase inverterModel = new VoltageControlledVoltageSource();
        inverterModel.setControlValue(1);
        this.children = new CircuitElement[] { this, delayModel, groundNode, vccNode, r2, inverterModel };
        // Each inner array is one net. Element pin 1 joins source pin 1, and element pin 2 joins
        // switch pin 3. Ground joins source pins 2 and 4 and switch pins 2 and 4. Switch pin 1,
        // source pin 3 and the resistor's pin 2 share one net, and the resistor's other end sits
        // on VCC.
        this.loops = new PartPin[][] {
            { new PartPin(this, 1), new PartPin(inverterModel, 1) },
            { new PartPin(groundNode, 1), new PartPin(inverterModel, 2),
                new PartPin(inverterModel, 4), new PartPin(delayModel, 2),
                new PartPin(delayModel, 4) },
            { new PartPin(this, 2), new PartPin(delayModel, 3) },
            { new PartPin(vccNode, 1), new PartPin(r2, 1) },
            { new PartPin(delayModel, 1), new PartPin(r2, 2), new PartPin(inverterModel, 3) }
        };
    }

    @Override
    public Object clone() {
        // Finds each field's object by index in this instance's children and takes the entry at
        // the same index in the copy, so the clone's fields refer to its own ground, VCC and
        // switch.
        DelayElement newlg = (DelayElement) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == groundNode) {
                newlg.groundNode = (Node) newlg.children[i];
            }
            if (children[i] == vccNode) {
                newlg.vccNode = (Node) newlg.children[i];
            }
            if (children[i] == delayModel) {
                newlg.delayModel = (SwitchElement) newlg.children[i];
            }
        }
        return newlg;
    }

    @Override
    public void setRange(double rand, double time) throws SolverException {
        super.setRange(rand, time);
        // Supply voltages can only be read once the ground node's pin 1 is bound to a signal, so
        // until then the switch keeps its previous threshold.
        if (groundNode.getPinSignal(1) == null) return;
        double vLow = getGroundVoltage();
        double vHigh = getPowerVoltage();
        // The threshold is the supply midpoint, so a 0 V ground and a 5 V supply give 2.5 V.
        delayModel.threshold = (vHigh + vLow) / 2;
        delayModel.hysteresis = (vLow - vHigh) / 3 / 2;
    }

    @Override
    public Node getGroundPin() {
        return groundNode;
    }

    @Override
    public Node getPowerPin() {
        return vccNode;
    }

    @Override
    public int[] getPinIndexes() {
        // Two pins, matching the element pins 1 and 2 used in the loops table.
        return Element2.PINS_2;
    }
}
