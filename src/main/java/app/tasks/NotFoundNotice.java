/*
 * Runnable that shows a message naming a file that could not be found, e.g. "a.lcs not found (2)".
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public final class NotFoundNotice implements Runnable {
    public final FullscreenActivity activity;
    public final String fileName;

    @Override
    public final void run() {
        FullscreenActivity fullscreenActivity = this.activity;
        String str = this.fileName;
        // The activity must be non-null; otherwise this throws NullPointerException before any
        // message is shown.
        Objects.requireNonNull(fullscreenActivity);
        SimulatorService.showMessage(str + " not found (2)");
    }

    public NotFoundNotice(FullscreenActivity fullscreenActivity, String str) {
        this.activity = fullscreenActivity;
        this.fileName = str;
    }
}
