/*
 * Current-source variant of the two-terminal source symbol: the constructor gives the base a
 * CurrentSourceModel and sets a BehavioralSource model wrapping a VoltageSource, and
 * isInvertedOutput returns false, so the base draws the arrow form.
 */
package app.circuit.parts;

import app.automaton.VoltageSource;
import app.sim.controlled.BehavioralSource;
import circuit.element.CurrentSourceModel;

public class ControlledCurrentSourceComponent extends TwoTerminalSourceBase {

	public ControlledCurrentSourceComponent() {
		super(new CurrentSourceModel());
		setModel(new BehavioralSource(true, new VoltageSource(false)));
        throw new AssertionError();
	}

	@Override
	public boolean isInvertedOutput() {
		return false;
	}

	@Override
	public String getComponentName() {
		return "ControlledCurrentSource";
	}
}
