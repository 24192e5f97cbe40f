/*
 * Concrete NonlinearElement with polarity fixed to true, so pin readings and the stored threshold
 * keep their sign unchanged.
 */
package app.signal.chain;

import app.automaton.VoltageSource;
import app.sim.controlled.VoltageControlledSourceBase;
import app.circuit.element2.Switch;

public class PolarNonlinearElement extends NonlinearElement {
    public PolarNonlinearElement(VoltageControlledSourceBase stateStore, VoltageSource circuitContext, Switch solverState) {
        super(stateStore, circuitContext, solverState, true);
    }
}
