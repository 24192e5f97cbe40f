/*
 * A voltage element whose level is copied from the linked part's voltage in loadParameters and
 * written out as netlist text. getMatrixValue gives +level for row 1 and -level for any other row.
 * getSourceName builds a piecewise-linear source that holds the level flat from the simulator's
 * start time to two sample periods later, and it returns null while the element is disabled.
 */
package app.automaton;

import circuit.element.VoltageSource;

import com.taldavan.circuitsafari.SimulatorService;

public class SensorVoltageSource extends ValueElementBase implements VoltageElement {

    @Override
    public double getMatrixValue(int i, int j) {
        if (i == 1) {
            return level;
        }
        return -level;
    }

    @Override
    public void loadParameters() {
        level = ((VoltageSource) node).voltage.numericValue;
    }

    @Override
    public String getLocalizedName() {
        if (!enabled) {
            return null;
        }
        return spiceName("V") + " " + getPinSignal(1).node.netName + " " +
                getPinSignal(2).node.netName + " " + level;
    }

    @Override
    public String getFileName() {
        return spiceName("V") + " sensor_voltage " + level;
    }

    @Override
    public String getSourceName() {
        if (!enabled) {
            return null;
        }
        double dt = SimulatorService.instance.startTime;
        double f = level;
        double time;
        // The two points are two sample periods apart, e.g. start 0 and sample rate 1000 give (0,
        // level) and (0.002, level).
        time = dt + 2.0 / SimulatorService.instance.getSampleRate();
        double level2 = level;
        return spiceName("V") + " " + getPinSignal(1).node.netName + " " +
                getPinSignal(2).node.netName + " PWL " + dt + " " + f + " " + time + " " + level2;
    }

    @Override
    public String getType() { return "V"; }
    @Override
    public boolean isEnabled() { return true; }
}
