/*
 * Deletes items under the named folder off the UI thread. It then posts a CloseAndRunTask on
 * success, or an ErrorCleanupTask2 with the IOException, each carrying the progress helper and
 * onDone.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.io.IOException;
import java.util.Collection;

public final class FileSyncTask implements Runnable {
  public final DriveFilePickerActivity activity;
  public final SQLiteDatabase database;
  public final String folderName;
  public final Collection items;
  public final DriveFilePickerActivity.DeleteContext filter;
  public final ProgressDialogHelper sink;
  public final Runnable onDone;

  @Override
  public void run() {
    try {
      // Only IOException is caught, so any other exception stops the thread and nothing reaches
      // the UI thread.
      activity.deleteFiles(database, folderName, items, filter, sink);
      activity.runOnUiThread(new CloseAndRunTask(activity, sink, onDone));
    } catch (IOException e) {
      activity.runOnUiThread(new ErrorCleanupTask2(activity, sink, e, onDone));
    }
  }

  public FileSyncTask(DriveFilePickerActivity activity, SQLiteDatabase database, String folderName,
      Collection items, DriveFilePickerActivity.DeleteContext filter, ProgressDialogHelper sink,
      Runnable onDone) {
    this.activity = activity;
    this.database = database;
    this.folderName = folderName;
    this.items = items;
    this.filter = filter;
    this.sink = sink;
    this.onDone = onDone;
  }
}
