/*
 * Error step for a zip import whose extraction threw. It dismisses the job's progress dialog and
 * reports the IOException with the text "Failed to extract archive".
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ExtractFailureTask implements Runnable {
  public final FullscreenActivity.ZipImportJob owner;

  public final IOException error;

  public ExtractFailureTask(final FullscreenActivity.ZipImportJob owner,
      final IOException error) {
    this.owner = owner;
    this.error = error;
  }

  @Override
  public final void run() {
    final FullscreenActivity.ZipImportJob owner = this.owner;
    final IOException error = this.error;

    // Nothing in run starts another extractor, so the import chain ends here.
    owner.progress.dismiss();
    SimulatorService.showError("Failed to extract archive", error);
  }
}
