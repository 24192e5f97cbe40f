/*
 * Dialog handler that deletes the files currently selected in the picker. It snapshots the
 * selection, shows a non-cancelable progress dialog and starts a FileSyncTask thread. That thread
 * gets the writable database, a delete context and a PickerUpdateTask that resets the picker's
 * selection.
 */
package app.tasks;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.util.HashSet;

public class DeleteSelectedClickListener implements DialogInterface.OnClickListener {
  public final DriveFilePickerActivity activity;

  public DeleteSelectedClickListener(final DriveFilePickerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int id1) {
    final DriveFilePickerActivity activity = this.activity;
    // The copy is needed because selectedFiles is cleared right after the thread starts, so the
    // worker must keep its own set.
    final HashSet ids = new HashSet<>(activity.selectedFiles);
    final DriveFilePickerActivity.DeleteContext context = new DeleteContextImpl(this);
    final PickerUpdateTask onDelete = new PickerUpdateTask(this);
    final SQLiteDatabase db = activity.service.writableDatabase();
    final ProgressDialogHelper progress = new ProgressDialogHelper(activity);
    // The message is blanked on the helper and, if a dialog already exists, on that dialog too.
    progress.message = "";
    if (progress.dialog != null) {
      progress.dialog.setMessage("");
    }
    progress.show(2);
    // Made non-cancelable so the user cannot dismiss the progress while the delete thread is still
    // working.
    progress.setCancelable(false);
    progress.dialog.show();
    // The label "Deleting" and the snapshot travel together to the sync task, which runs on its
    // own thread and not on the dialog's.
    final Thread syncThread =
        new Thread(new FileSyncTask(activity, db, "Deleting", ids, context,
            progress, onDelete)
        );
    syncThread.start();
    this.activity.selectedFiles.clear();
  }

  /** The delete context handed to FileSyncTask; it leads back to the listener and its activity. */
  public static class DeleteContextImpl implements DriveFilePickerActivity.DeleteContext {
    public final DeleteSelectedClickListener outer;

    public DeleteContextImpl(DeleteSelectedClickListener outer) {
      this.outer = outer;
    }
  }
}
