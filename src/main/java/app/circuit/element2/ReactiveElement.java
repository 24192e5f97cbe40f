package app.circuit.element2;

import app.automaton.NetworkPort;

/**
 * The shown implementations rebuild their companion values on each of these calls.
 */
public interface ReactiveElement extends NetworkPort {
    void updateTaldavan();

    void setMode(boolean newMode);

    void setHistoryFlag(boolean suppressed);

    /** Recomputes the companion model (equivalent conductance and source) for the time step. */
    void updateCompanion();
}
