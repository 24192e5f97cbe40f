/*
 * Calls the activity's saveAs with the given name plus ".lcs" and the other arguments fixed at 0,
 * false, false; "adder" becomes "adder.lcs".
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.Objects;

public final class SaveAsLcsRunnable implements Runnable {
    public final FullscreenActivity activity;
    public final String name;

    @Override // java.lang.Runnable
    public final void run() {
        FullscreenActivity fullscreenActivity = this.activity;
        String name = this.name;
        Objects.requireNonNull(fullscreenActivity);
        fullscreenActivity.saveAs(name + ".lcs", 0, false, false);
    }

    public SaveAsLcsRunnable(FullscreenActivity fullscreenActivity, String name) {
        this.activity = fullscreenActivity;
        this.name = name;
    }
}
