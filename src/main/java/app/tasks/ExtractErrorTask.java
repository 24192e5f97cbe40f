/*
 * UI-side error step of a zip import: run dismisses the job's progress dialog, then reports the
 * IOException through SimulatorService.showError with an empty text.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ExtractErrorTask implements Runnable {
  public final FullscreenActivity.ZipImportJob owner;

  public final IOException error;

  public ExtractErrorTask(final FullscreenActivity.ZipImportJob owner,
      final IOException error) {
    this.owner = owner;
    this.error = error;
  }

  @Override
  public final void run() {
    final FullscreenActivity.ZipImportJob owner = this.owner;
    final IOException error = this.error;

    // Dismissing first keeps the progress dialog from staying on screen behind the error report.
    owner.progress.dismiss();
    SimulatorService.showError("", error);
  }
}
