/*
 * Concrete NonlinearElement with polarity fixed to false, so every signed pin reading and the
 * stored threshold take the inverted sign.
 */
package app.signal.chain;

import app.automaton.VoltageSource;
import app.sim.controlled.VoltageControlledSourceBase;
import app.circuit.element2.Switch;

public class InvertedNonlinearElement extends NonlinearElement {
    public InvertedNonlinearElement(VoltageControlledSourceBase stateStore, VoltageSource circuitContext, Switch solverState) {
        super(stateStore, circuitContext, solverState, false);
    }
}
