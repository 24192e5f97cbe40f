/*
 * Copies items on a worker thread and hands the outcome back to the UI thread. Success posts a
 * CloseThenRunTask and an IOException posts an ErrorReportTask. Both get the progress helper and
 * the onDone runnable.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.io.IOException;
import java.util.Collection;

public final class FileSaveTask implements Runnable {
  public final DriveFilePickerActivity activity;
  public final SQLiteDatabase database;
  public final String path;
  public final Collection items;
  public final long timestamp;
  public final DriveFilePickerActivity.CopyContext sink;
  public final ProgressDialogHelper progressCallback;
  public final Runnable onDone;

  @Override
  public void run() {
    try {
      // copyFiles receives every value captured at construction. Only IOException is caught, so
      // any other exception ends the thread without posting either task.
      activity.copyFiles(database, path, items, timestamp, sink, progressCallback);
      activity.runOnUiThread(new CloseThenRunTask(activity, progressCallback, onDone));
    } catch (IOException e) {
      activity.runOnUiThread(new ErrorReportTask(activity, progressCallback, e, onDone));
    }
  }

  public FileSaveTask(DriveFilePickerActivity activity, SQLiteDatabase database, String path,
      Collection items, long timestamp, DriveFilePickerActivity.CopyContext sink,
      ProgressDialogHelper progressCallback, Runnable onDone) {
    this.activity = activity;
    this.database = database;
    this.path = path;
    this.items = items;
    this.timestamp = timestamp;
    this.sink = sink;
    this.progressCallback = progressCallback;
    this.onDone = onDone;
  }
}
