/*
 * Two-terminal source symbol whose constructor builds a VoltageSourceModel and attaches a
 * BehavioralSource wrapping a VoltageSource model, then ends in AssertionError, so no instance
 * reaches a caller; its output reports as inverted.
 */
package app.circuit.parts;

import circuit.element.VoltageSourceModel;
import app.automaton.VoltageSource;
import app.sim.controlled.BehavioralSource;

/**
 * Controlled voltage source.
 */
public class ControlledVoltageSource extends TwoTerminalSourceBase {
    public ControlledVoltageSource() {
        super(new VoltageSourceModel());
        setModel(new BehavioralSource(false, new VoltageSource(false)));
        // Construction is not supported
        throw new AssertionError();
    }

    @Override
    public boolean isInvertedOutput() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "ControlledVoltageSource";
    }
}
