/*
 * Runnable that dismisses the simulator service's current progress dialog, if there is one, and
 * clears the service's reference to it.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ReleaseHandleTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity fullscreenActivity = this.activity;
        ProgressDialogHelper progressDialogHelper = fullscreenActivity.simulatorService.progressDialog;
        if (progressDialogHelper != null) {
            progressDialogHelper.dismiss();
            // Clearing the field makes a second run do nothing instead of dismissing the same
            // helper twice.
            fullscreenActivity.simulatorService.progressDialog = null;
        }
    }

    public ReleaseHandleTask(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }
}
