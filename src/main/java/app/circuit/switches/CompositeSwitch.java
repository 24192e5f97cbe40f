/*
 * Combines a current- or voltage-controlled switch with a series resistor into one four-pin part.
 * The constructor picks the switch type and wires the pins through `loops`: outer pins 3 and 4 go
 * to the switch's control pins, outer pin 1 runs through the resistor into switch pin 1, and outer
 * pin 2 goes to switch pin 2. Value queries for pins up to 2 are answered by the resistor and
 * higher pins by the switch, while type, pin data and ratio come from the switch alone.
 */
package app.circuit.switches;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Component;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.matrix.Complex;
import app.util.PaintUtil;

public class CompositeSwitch extends CompositeElement implements Component, ConductionRatio {

    /**
     * Series element between outer pin 1 and switch pin 1, per the loops built in the constructor.
     */
    public Resistor auxModel = new Resistor(PaintUtil.valueOf(0.0));
    public SwitchElement switchModel;

    public CompositeSwitch(boolean currentControlled) {
	if (currentControlled) {
	    switchModel = new CurrentControlledSwitch();
	} else {
	    switchModel = new VoltageControlledSwitch();
	}
	children = new CircuitElement[] { this, switchModel, auxModel };
	loops = new PartPin[][] {
	    // control side
	    { new PartPin(this, 3), new PartPin(switchModel, 3) },
	    { new PartPin(this, 4), new PartPin(switchModel, 4) },
	    // switch side
	    { new PartPin(this, 1), new PartPin(auxModel, 1) },
	    { new PartPin(auxModel, 2), new PartPin(switchModel, 1) },
	    { new PartPin(this, 2), new PartPin(switchModel, 2) },
	};
    }

    @Override public void loadParameters() {
	// Only the switch reads parameters, and it reads them from this composite's own node.
	switchModel.setProperties(node);
    }

    @Override public Object clone() {
	CompositeSwitch m = (CompositeSwitch) super.clone();
	// Fields are re-pointed by position: the index holding switchModel or auxModel in this
	// object's children is looked up in the clone's children array, so the clone's fields follow
	// whatever that array holds at the same index.
	for (int i = 0; i != children.length; i++) {
	    if (children[i] == switchModel) {
		m.switchModel = (SwitchElement) m.children[i];
	    }
	    if (children[i] == auxModel) {
		m.auxModel = (Resistor) m.children[i];
	    }
	}
	return m;
    }

    @Override public double getSignedValue(int n) {
	// Pins 1 and 2 (and any lower index) report the resistor's value.
	if (n <= 2) {
	    return auxModel.getSignedValue(n);
	}
	return switchModel.getSignedValue(n);
    }

    @Override public Complex getComplexValueAt(int n) {
	if (n <= 2) {
	    return auxModel.getComplexValueAt(n);
	}
	return switchModel.getComplexValueAt(n);
    }

    @Override public int[] getPinIndexes() { return switchModel.getPinIndexes(); }
    @Override public String getType() { return switchModel.getType(); }
    @Override public int[] getPinMap(int i) { return switchModel.getPinMap(i); }

    @Override public double getRatio() {
	return switchModel.getRatio();
    }
}
