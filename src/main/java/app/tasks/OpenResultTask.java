/*
 * I/O task that looks up the display name of the activity's current file URI, then runs an
 * LcaExtractTask with the activity and that name on the UI thread.
 */
package app.tasks;

import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class OpenResultTask implements SimulatorService.IoTask {
    public final FullscreenActivity activity;

    public OpenResultTask(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    public final void run() throws IOException {
        FullscreenActivity activity = this.activity;
        LcaExtractTask extractTask = new LcaExtractTask(activity, PreconditionUtils.displayNameOf(activity, activity.fileUri));
        activity.runOnUiThread(extractTask);
    }
}
