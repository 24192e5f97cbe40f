/*
 * Failure step of a picker operation: closes the service's database helper, dismisses the progress
 * dialog, reports the stored IOException through SimulatorService.showError, then runs the
 * follow-up callback.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ErrorCleanupTask2 implements Runnable {
    public final DriveFilePickerActivity activity;
    public final ProgressDialogHelper session;
    public final IOException error;
    public final Runnable callback;

    @Override
    public final void run() {
        this.activity.service.databaseHelper.close();
        this.session.dismiss();
        SimulatorService.showError("", this.error);
        // The callback still runs after an error, so the caller carries on the same way as on
        // success.
        this.callback.run();
    }

    public ErrorCleanupTask2(DriveFilePickerActivity driveFilePickerActivity, ProgressDialogHelper session, IOException iOException, Runnable runnable) {
        this.activity = driveFilePickerActivity;
        this.session = session;
        this.error = iOException;
        this.callback = runnable;
    }
}
