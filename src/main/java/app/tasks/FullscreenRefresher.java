/*
 * Runnable that calls the static FullscreenActivity.refresh on its stored activity each time it
 * runs and does nothing else.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public class FullscreenRefresher implements Runnable {
    public final FullscreenActivity activity;

    public FullscreenRefresher(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    @Override
    public void run() {
        FullscreenActivity.refresh(this.activity);
    }
}
