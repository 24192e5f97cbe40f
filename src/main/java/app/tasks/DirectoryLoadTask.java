/*
 * Runnable that shows the picker's current destination name in its directory_name label and then
 * starts loading that folder's contents through the simulator service's progress-wrapped runner. A
 * LoadFilesTask does the loading for the folder id and hands its results to a FileListCallback
 * that also carries onDone.
 */
package app.tasks;

import android.widget.TextView;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.R;

public final class DirectoryLoadTask implements Runnable {
    public final DriveFilePickerActivity picker;
    public final Runnable onDone;

    @Override
    public final void run() {
        DriveFilePickerActivity driveFilePickerActivity = this.picker;
        final Runnable runnable = this.onDone;
        ((TextView) driveFilePickerActivity.findViewById(R.id.directory_name)).setText(driveFilePickerActivity.destinationName);
        // folderId is read when the task runs, not when it is built, so a change to the picker's
        // folder before run takes effect.
        long j = driveFilePickerActivity.folderId;
        final FileListCallback fileListCallback = new FileListCallback(driveFilePickerActivity, runnable);
        driveFilePickerActivity.service.runWithProgress(driveFilePickerActivity, "Loading directory contents", new LoadFilesTask(driveFilePickerActivity, j, fileListCallback));
    }

    public DirectoryLoadTask(DriveFilePickerActivity driveFilePickerActivity, Runnable runnable) {
        this.picker = driveFilePickerActivity;
        this.onDone = runnable;
    }
}
