/*
 * A voltage element whose voltage is a value pushed in by setValue or, if there is none, the level
 * loaded from a DC source part. getMatrixValue gives that voltage a positive sign for row 1 and a
 * negative sign for other rows. getSourceName writes a full netlist line, and getFileName writes a
 * change line only when the value differs from the last one written. A simulated source is left
 * out of the netlist when the engine is XSPICE, and isFinished reports the simulated flag.
 */
package app.automaton;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

public class VoltageSource extends ValueElementBase implements InitElement, ElementModel, VoltageElement {
    public double acAmplitude;
    public double acPhase;
    public boolean simulated;
    public double value;
    /**
     * Set by setValue and cleared by resetValue; while it is true, value takes the place of level.
     */
    public boolean hasValue;

    @Override
    public double getMatrixValue(int i, int j) {
        if (i == 1) {
            return hasValue ? value : level;
        }
        return -(hasValue ? value : level);
    }

    public boolean isOn;
    /**
     * Shared by getSourceName and getFileName; it holds the last voltage written, so an unchanged
     * value produces no change line.
     */
    public double lastReported;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** @see CurrentSource#getFileName() */
    @Override
    public String getFileName() {
        double cv = hasValue ? value : level;
        if (cv != lastReported) {
            lastReported = cv;
            return spiceName("V") + " voltage " + cv;
        } else {
            return null;
        }
    }

    @Override
    public String getSourceName() {
        // Returns null when the source is disabled, or when it is simulated and XSPICE is the
        // engine; otherwise it records the value and, e.g., a voltage of 5 with no AC gives a line
        // ending in 5.
        if ((!simulated || SimulatorService.instance.engineType != CircuitSolver.EngineType.XSPICE) && enabled) {
            lastReported = hasValue ? value : level;
            return spiceName("V") + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " " + lastReported +
                    (acAmplitude == 0 ? "" : PaintUtil.builder(" AC ").append(acAmplitude).append(" ").append(acPhase).toString());
        } else {
            return null;
        }
    }

    public VoltageSource(boolean sim) {
        simulated = sim;
    }

    /** A DC source part keeps its voltage in its property record. */
    @Override
    public void loadParameters() {
        // Nodes of any other type leave level as it was.
        if (node instanceof circuit.element.VoltageSource) {
            level = ((circuit.element.VoltageSource) node).voltage.numericValue;
        }
    }
    @Override
    public String getComment() { return spiceName("V"); }
    @Override
    public double getInitialValue() { throw new AssertionError(); }
    @Override
    public void resetValue() { hasValue = false; }
    public boolean isSimulated() {
        return this.simulated;
    }

    @Override
    public String getType() { return "V"; }
    @Override
    public void setValue(double newValue) {
        hasValue = true;
        value = newValue;
    }
    @Override
    public boolean isFinished() {
        return simulated;
    }

}
