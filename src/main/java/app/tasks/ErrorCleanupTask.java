/*
 * Runnable that holds an IOException and cleans up after it: it closes the service's database
 * helper, dismisses the progress dialog, reports the error with an empty message, then runs the
 * completion callback.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ErrorCleanupTask implements Runnable {
    public final DriveFilePickerActivity activity;
    public final ProgressDialogHelper helper;
    public final IOException error;
    public final Runnable onDone;

    public ErrorCleanupTask(DriveFilePickerActivity activity, ProgressDialogHelper helper, IOException error, Runnable onDone) {
        this.activity = activity;
        this.helper = helper;
        this.error = error;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        this.activity.service.databaseHelper.close();
        this.helper.dismiss();
        SimulatorService.showError("", this.error);
        // The callback runs last, after the dialog is dismissed and the error has been shown.
        this.onDone.run();
    }
}
