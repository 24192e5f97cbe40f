/*
 * Keeps a trapezoidal companion model of an inductor. updateCompanion turns voltageDrop, timeStep,
 * flux and previousFlux into an admittance and an equivalent voltage, which the solver reads
 * through getResistance, getTransferGain and getMatrixValue. setRange resets the state and step
 * changes the time step. Under the TALDAVAN engine, updateTaldavan integrates the pin voltage into
 * flux before rebuilding the companion.
 */
package app.circuit.element2;

import app.automaton.CircuitSolver;
import app.automaton.Element2;
import com.taldavan.circuitsafari.SimulatorService;

public class Inductor2 extends Element2 implements ReactiveElement {
    public double admittance;

    public boolean enabled;

    public double equivalentVoltage;

    public double timeStep;

    public double flux;

    public double previousFlux;

    public double voltageDrop;

    public double initialFlux;

    public boolean openState;

    public boolean suppressed = false;

    @Override
    public void loadParameters() {
        throw new AssertionError();
    }

    @Override
    public void updateTaldavan() {
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN) {
            double v = getPinEnergy(1, 2);
            double flux2 = flux;
            double voltageDrop2 = voltageDrop;
            if (voltageDrop2 == 0) {
                setFlux(0);
            } else if (!SimulatorService.instance.steadyState) {
                double newFlux;
                // For example, flux 0, previousFlux 1, v 3, timeStep 1e-6 and voltageDrop 1e-3
                // give 0 − 0.5·4·1e-6/1e-3 = −0.002.
                newFlux = flux2 - 0.5 * (previousFlux + v) * timeStep / voltageDrop2;
                setFlux(newFlux);
            }
            // The present voltage becomes previousFlux, which is averaged in the next step.
            previousFlux = v;
            updateCompanion();
        }
    }

    @Override
    public double getResistance(int subitemIndex, int side) {
        return admittance;
    }

    @Override
    public void setMode(boolean newMode) {
        openState = newMode;
        updateCompanion();
    }

    public void updateCompanion() {
        // The element is disconnected only in openState with a nonzero voltageDrop, outside steady
        // state and without suppression.
        enabled = voltageDrop == 0 || !openState ||
                (SimulatorService.instance.steadyState || suppressed);
        // For example, voltageDrop 1e-3 and timeStep 1e-6 give 1e-3/1e-6·2 = 2000.
        admittance = !enabled ? Double.POSITIVE_INFINITY :
                (suppressed || SimulatorService.instance.steadyState) ?
                        0 : voltageDrop / timeStep * 2.0;
        // For example, flux 0, previousFlux 2, timeStep 1e-6 and voltageDrop 1e-3 give −0.001.
        equivalentVoltage =
                (openState || voltageDrop == 0) ? flux :
                        flux - (0.5 * previousFlux * timeStep / voltageDrop);
    }

    @Override
    public boolean isConnected(int subitemIndex, int side) {
        return enabled;
    }

    @Override
    public void setHistoryFlag(boolean suppressed) {
        this.suppressed = suppressed;
        updateCompanion();
    }

    @Override
    public double getTransferGain(int subitemIndex, int side) {
        return admittance;
    }

    @Override
    public double getMatrixValue(int subitemIndex, int side) {
        return subitemIndex == 1 ? equivalentVoltage : -equivalentVoltage;
    }

    @Override
    public double getSpeed() {
        throw new AssertionError();
    }

    @Override
    public String getType() {
        return "L";
    }

    public void setFlux(double flux) {
        if (this.flux != flux) {
            this.flux = flux;
        }
    }

    @Override
    public void setRange(double value, double timeStep) {
        this.timeStep = timeStep;
        flux = initialFlux;
        previousFlux = 0;
        suppressed = false;
        openState = false;
        updateCompanion();
    }

    @Override
    public void step(double timeStep) {
        this.timeStep = timeStep;
        updateCompanion();
    }
}
