/*
 * Runs each task queued on the owner's circuit state in list order, then replaces the queue with a
 * new empty list.
 */
package app.circuit.editor;

import java.util.ArrayList;

/** Runs the circuit's pending tasks and then clears them. */
public final class PendingCallbacksRunner implements Runnable {
    public final CircuitState.CircuitCallbacks owner;

    @Override public final void run() {
        for (Runnable task : owner.circuitState.pendingTasks) task.run();
        owner.circuitState.pendingTasks = new ArrayList<>();
    }

    public PendingCallbacksRunner(CircuitState.CircuitCallbacks owner) {
        this.owner = owner;
    }
}
