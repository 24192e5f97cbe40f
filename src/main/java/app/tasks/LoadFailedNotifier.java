/*
 * Shows a fixed notice that some files failed to load and points to the log view. The activity is
 * only null-checked, because the message call is static.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public final class LoadFailedNotifier implements Runnable {
    public final FullscreenActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        Objects.requireNonNull(this.activity);
        SimulatorService.showMessage("Some files failed to load - hit \"View->Log\" for more details");
    }

    public LoadFailedNotifier(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }
}
