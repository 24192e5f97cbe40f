/*
 * I/O task that derives a file name for the activity's current content URI and posts an
 * ExtractZipTask with that name to the UI thread.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

import app.util.PreconditionUtils;

public final class ComputeFileNameTask implements SimulatorService.IoTask {
  public final FullscreenActivity activity;
  public ComputeFileNameTask(FullscreenActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() throws IOException {
    final FullscreenActivity activity = this.activity;

    // If name computation throws IOException, it propagates out of run and no extract task is
    // posted.
    String fileName = PreconditionUtils.computeName(activity, activity.fileUri);
    activity.runOnUiThread(new ExtractZipTask(activity, fileName));
  }
}
