/*
 * Voltage-controlled current source symbol over a TransconductanceElement with a
 * VoltageControlledCurrentSource model; it reports neither input nor output as inverted.
 */
package app.circuit.parts;

import circuit.element.TransconductanceElement;
import app.sim.controlled.VoltageControlledCurrentSource;

public class VoltageControlledCurrentSourceSymbol extends DependentSourceBase {
	
	public VoltageControlledCurrentSourceSymbol() {
		super(new TransconductanceElement());
		setModel(new VoltageControlledCurrentSource());
	}
	
	@Override
	public String getComponentName() {
		return "VoltageControlledCurrentSource";
	}

	@Override
	public boolean isInvertedInput() {
		return false;
	}

	@Override
	public boolean isInvertedOutput() {
		return false;
	}

}
