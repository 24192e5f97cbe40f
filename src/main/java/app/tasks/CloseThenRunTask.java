/*
 * Success step of a picker operation: closes the service's database helper, dismisses the progress
 * dialog, then runs the caller's follow-up callback, in that order.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class CloseThenRunTask implements Runnable {
    public final DriveFilePickerActivity activity;
    public final ProgressDialogHelper session;
    public final Runnable callback;

    @Override
    public final void run() {
        this.activity.service.databaseHelper.close();
        this.session.dismiss();
        // The callback runs last, after the database is closed and the dialog is gone.
        this.callback.run();
    }

    public CloseThenRunTask(DriveFilePickerActivity driveFilePickerActivity, ProgressDialogHelper session, Runnable runnable) {
        this.activity = driveFilePickerActivity;
        this.session = session;
        this.callback = runnable;
    }
}
