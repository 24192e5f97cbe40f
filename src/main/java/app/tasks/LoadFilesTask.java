/*
 * Queries the picker's children for the given timestamp from the service's readable database and
 * posts the result through ListUpdateTask. The query runs on whatever thread calls run; only the
 * callback is moved to the UI thread.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Collection;

/**
 * Task that loads a list of files to choose from and hands it to the
 * callback on the UI thread.
 */
public final class LoadFilesTask implements SimulatorService.IoTask {
  public final DriveFilePickerActivity activity;

  public final long timestamp;

  public final DriveFilePickerActivity.SelectionCallback callback;

  public LoadFilesTask(final DriveFilePickerActivity activity, final long timestamp,
      final DriveFilePickerActivity.SelectionCallback callback) {
    this.activity = activity;
    this.timestamp = timestamp;
    this.callback = callback;
  }

  @Override
  public final void run() {
    final DriveFilePickerActivity activity = this.activity;
    final long timestamp = this.timestamp;
    final DriveFilePickerActivity.SelectionCallback callback = this.callback;

    final SQLiteDatabase db = activity.service.readableDatabase();
    // The timestamp goes straight to queryChildren, which alone decides how it selects the
    // children.
    final Collection<DriveFilePickerActivity.DriveFileItem> children =
        activity.queryChildren(db, timestamp);
    final Runnable updateTask = new ListUpdateTask(callback, children);
    // runOnUiThread runs the update at once if run is already on the UI thread; otherwise it
    // queues it.
    activity.runOnUiThread(updateTask);
  }
}
