/*
 * Restarts the simulation with the simulator service's current circuit, passing true and a new
 * LibraryLoader for this activity.
 */
package app.tasks;

import app.circuit.editor.CircuitState;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ReloadCircuitTask implements Runnable {
  public final FullscreenActivity activity;

  public ReloadCircuitTask(final FullscreenActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    final FullscreenActivity activity = this.activity;

    // The circuit is read when run executes, not when the task is created, so it picks up any swap
    // made in between.
    final CircuitState current = activity.simulatorService.circuit;
    final LibraryLoader chooseCircuit = new LibraryLoader(activity);
    activity.restartSimulation(current, null, true, chooseCircuit);
  }
}
