/*
 * Runnable that sets the activity's panel content view to VISIBLE each time it runs.
 */
package app.tasks;

import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;

public class ShowPanelTask implements Runnable {
    public final FullscreenActivity activity;

    public ShowPanelTask(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    @Override
    public void run() {
        this.activity.panel.contentView.setVisibility(View.VISIBLE);
    }
}
