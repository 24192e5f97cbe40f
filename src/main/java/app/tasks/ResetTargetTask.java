/*
 * Dismisses the cancel target's progress dialog when run, typically posted to the UI thread.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ResetTargetTask implements Runnable {
    public final FullscreenActivity.CancelTarget target;

    @Override
    public final void run() {
        this.target.progress.dismiss();
    }

    public ResetTargetTask(FullscreenActivity.CancelTarget target) {
        this.target = target;
    }
}
