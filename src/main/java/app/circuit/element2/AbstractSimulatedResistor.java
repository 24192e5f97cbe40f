/*
 * Switch-backed two-pin element. loadParameters reads the on and off resistances and the switched
 * state from a SwitchElement model, and updateResistance turns the off value into a finite
 * resistance. getComplexVoltage reports the phasor difference between the solver nodes of the two
 * pins.
 */
package app.circuit.element2;

import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.matrix.Complex;
import circuit.element.SwitchElement;
import com.taldavan.circuitsafari.SimulatorService;

public abstract class AbstractSimulatedResistor extends Element2 {
    public boolean hasLimit;
    
    public double tolerance = 1.0e-6;
    public double upperLimit = Double.POSITIVE_INFINITY;
    public double resistance;

    @Override
    public void loadParameters() {
        // node must be a SwitchElement, or this cast throws ClassCastException.
        SwitchElement p = (SwitchElement) node;
        tolerance = p.onResistance.numericValue;
        upperLimit = p.offResistance.numericValue;
        updateResistance();
        hasLimit = p.switchedState.enabled;
    }

    public final void updateResistance() {
        double r = upperLimit;
        // an infinite resistance is replaced by the simulator's minimum conductance
        if (r == Double.POSITIVE_INFINITY) {
            // Example: gmin 1e-12 gives r = 1e12, and gmin 0 falls back to 1e12 directly.
            if (SimulatorService.instance.solverOptions.gmin != 0)
                r = 1.0 / SimulatorService.instance.solverOptions.gmin;
            else
                r = 1.0e12;
        }
        resistance = r;
    }
    
    /** Phasor voltage from pin 1 to pin 2. */
    public Complex getComplexVoltage() {
        CircuitSolver.Node p1 = getMeterAt(1), p2 = getMeterAt(2);
        // A pin with no solver node counts as 0 V.
        Complex v1 = p1 == null ? Complex.ZERO : p1.phasor;
        Complex v2 = p2 == null ? Complex.ZERO : p2.phasor;
        return v1.subtract(v2);
    }

    @Override
    public String getType() {
        return "S";
    }

    @Override
    public void setRange(double absTol, double epsilon) {
        // absTol and epsilon are not used; the call only recomputes resistance from upperLimit.
        updateResistance();
    }
}
