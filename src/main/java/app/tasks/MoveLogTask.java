/*
 * Runnable that sets a progress helper's message to "Moving " plus the name of a picker entry, so
 * an entry named notes.txt shows "Moving notes.txt".
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class MoveLogTask implements Runnable {
  public final DriveFilePickerActivity.DriveFileItem entry;
  public final ProgressDialogHelper logger;

  @Override
  public final void run() {
    ProgressDialogHelper logger = this.logger;
    DriveFilePickerActivity.DriveFileItem entry = this.entry;
    logger.setMessage("Moving " + entry.name);
  }

  public MoveLogTask(ProgressDialogHelper logger, DriveFilePickerActivity.DriveFileItem entry) {
    this.logger = logger;
    this.entry = entry;
  }
}
