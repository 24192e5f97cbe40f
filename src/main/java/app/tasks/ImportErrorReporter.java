/*
 * Dismisses the progress helper, then shows the stored IOException through the service under the
 * label "IOException".
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ImportErrorReporter implements Runnable {
  public final ProgressDialogHelper sink;
  public final IOException error;

  @Override
  public void run() {
    sink.dismiss();
    SimulatorService.showError("IOException",
        error);
  }

  public ImportErrorReporter(ProgressDialogHelper sink, IOException error) {
    this.sink = sink;
    this.error = error;
  }
}
