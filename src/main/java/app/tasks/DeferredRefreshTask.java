/*
 * Posts work onto the activity's handler that clears the service's pending-redraw flag and may
 * refresh the run state.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public class DeferredRefreshTask implements Runnable {
  public final FullscreenActivity activity;

  @Override
  public void run() {
    final FullscreenActivity a = activity;
    a.handler.post(new Runnable() {
      @Override
      public void run() {
        a.simulatorService.redrawPending = false;

        // A run state of zero skips the refresh, but the flag is cleared either way.
        if (activity.runState != 0) {
          activity.updateRunState();
        }
      }
    });
  }

  public DeferredRefreshTask(FullscreenActivity activity) {
    this.activity = activity;
  }
}
