/*
 * Builds and shows a dialog asking whether to overwrite an existing file. OK hands every stored
 * value except fileName, in constructor order, to a SaveDialogListener. Cancel hands the save
 * listener to a CreateFileCancelListener. As a Runnable, the task can be posted to a handler and
 * show the dialog on the thread that runs it.
 */
package app.tasks;

import android.app.Activity;
import android.app.AlertDialog;

import com.taldavan.circuitsafari.SimulatorService;

public final class OverwriteDialogTask implements Runnable {
    public final Activity activity;
    public final String driveId;
    public final long fileId;
    public final String fileName;
    public final long fileSize;
    public final SimulatorService.DriveSaveListener listener;
    public final String modifiedTime;
    public final String mimeType;
    public final String parentId;
    public final FileContentCallback uploader;

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // The message is built from the fileName slot; when DriveFileUploadTask creates this task,
        // that slot holds the existing entry's name.
        builder.setMessage(this.fileName + " exists, overwrite?")
                .setPositiveButton("OK", new SaveDialogListener(this.listener, this.activity, this.fileSize, this.parentId, this.mimeType, this.modifiedTime, this.driveId, this.fileId, this.uploader))
                .setNegativeButton("Cancel", new CreateFileCancelListener(this.listener));
        // Creating and showing the dialog touches views, so run() belongs on the main thread.
        builder.create().show();
    }

    public OverwriteDialogTask(SimulatorService.DriveSaveListener listener, Activity activity, String fileName, long fileSize, String parentId, String mimeType, String modifiedTime, String driveId, long fileId, FileContentCallback fileContentCallback) {
        this.listener = listener;
        this.activity = activity;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.parentId = parentId;
        this.mimeType = mimeType;
        this.modifiedTime = modifiedTime;
        this.driveId = driveId;
        this.fileId = fileId;
        this.uploader = fileContentCallback;
    }
}
