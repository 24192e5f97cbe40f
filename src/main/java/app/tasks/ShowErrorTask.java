/*
 * Runnable that shows an AppException's message through SimulatorService.showMessage; run() does
 * not use the stored activity.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public final class ShowErrorTask implements Runnable {
    public final FullscreenActivity activity;
    public final FullscreenActivity.AppException error;

    @Override
    public final void run() {
        SimulatorService.showMessage(this.error.getMessage());
    }

    public ShowErrorTask(FullscreenActivity fullscreenActivity, FullscreenActivity.AppException appException) {
        this.activity = fullscreenActivity;
        this.error = appException;
    }
}
