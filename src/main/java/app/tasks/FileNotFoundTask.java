/*
 * UI step for a missing file: dismisses the progress dialog, then shows the fixed text
 * "FileNotFoundException".
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class FileNotFoundTask implements Runnable {
  public final ProgressDialogHelper progress;

  public FileNotFoundTask(final ProgressDialogHelper progress) {
    this.progress = progress;
  }

  @Override
  public final void run() {
    final ProgressDialogHelper progress = this.progress;

    progress.dismiss();
    SimulatorService.showMessage("FileNotFoundException");
  }
}
