/*
 * Moves a batch of Drive file items on the calling thread, using the UI thread only to update the
 * shared progress dialog. For each item it logs the move, posts a progress update, then calls the
 * activity's moveFile with the shared database and timestamp. A success or an error task then runs
 * on the UI thread, and each of them receives onDone.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.io.IOException;
import java.util.Collection;

public final class FileMoveTask implements Runnable {
    public final DriveFilePickerActivity activity;
    public final Collection files;
    public final ProgressDialogHelper progress;
    public final SQLiteDatabase database;
    public final long modifiedTime;
    public final Runnable onDone;

    @Override
    public final void run() {
        DriveFilePickerActivity activity = this.activity;
        try {
            // The raw collection is cast without a check, so every element must be a DriveFileItem
            // or the loop throws ClassCastException. The progress update is only posted to the UI
            // thread, while moveFile runs here and blocks this thread until it finishes.
            for (DriveFilePickerActivity.DriveFileItem entry : (Collection<DriveFilePickerActivity.DriveFileItem>) this.files) {
                activity.service.logger.log("Moving " + entry.name);
                activity.runOnUiThread(new MoveLogTask(this.progress, entry));
                activity.moveFile(this.database, entry, this.modifiedTime);
            }
            // Posted only after every item has moved without an IOException.
            activity.runOnUiThread(new CloseAndRunTask2(activity, this.progress, this.onDone));
        } catch (IOException e) {
            // The first IOException stops the loop, so the items after the failing one are not
            // moved, and the error goes with onDone to the UI-thread cleanup.
            activity.runOnUiThread(new ErrorCleanupTask(activity, this.progress, e, this.onDone));
        }
    }

    public FileMoveTask(DriveFilePickerActivity activity, Collection files, ProgressDialogHelper progress, SQLiteDatabase database, long modifiedTime, Runnable onDone) {
        this.activity = activity;
        this.files = files;
        this.progress = progress;
        this.database = database;
        this.modifiedTime = modifiedTime;
        this.onDone = onDone;
    }
}
