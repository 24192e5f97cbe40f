/*
 * Completion step that closes the service's database helper, dismisses the progress dialog and
 * then runs the given continuation, in that order.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class CloseAndRunTask2 implements Runnable {
  public final DriveFilePickerActivity activity;

  public final ProgressDialogHelper progress;

  public final Runnable onDone;

  public CloseAndRunTask2(final DriveFilePickerActivity activity,
      final ProgressDialogHelper progress, final Runnable onDone) {
    this.activity = activity;
    this.progress = progress;
    this.onDone = onDone;
  }

  @Override
  public final void run() {
    final DriveFilePickerActivity activity = this.activity;
    final ProgressDialogHelper progress = this.progress;
    final Runnable onDone = this.onDone;

    // The helper is closed before onDone runs, so the continuation always starts with it closed.
    activity.service.databaseHelper.close();
    progress.dismiss();
    onDone.run();
  }
}
