/*
 * Runnable that delivers a loaded file collection to a SelectionCallback. LoadFilesTask posts it
 * to the UI thread so that onFilesSelected runs there.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.util.Collection;

public final class ListUpdateTask implements Runnable {
  public final DriveFilePickerActivity.SelectionCallback callback;

  public final Collection files;

  public ListUpdateTask(final DriveFilePickerActivity.SelectionCallback callback,
      final Collection files) {
    this.callback = callback;
    this.files = files;
  }

  @Override
  public final void run() {
    final DriveFilePickerActivity.SelectionCallback callback = this.callback;
    final Collection files = this.files;

    // The collection is handed over as received, empty or not, without copying.
    callback.onFilesSelected(files);
  }
}
