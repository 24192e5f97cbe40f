/*
 * Runnable that calls the static FullscreenActivity.refresh and then the activity's
 * refreshDisplay, in that order, on the activity given at construction.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class SimulatorRefresher implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        FullscreenActivity.refresh(activity);
        activity.refreshDisplay();
    }

    public SimulatorRefresher(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }
}
