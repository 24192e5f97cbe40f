/*
 * UI step after a write: shows "<path> written successfully (1)" and then calls the callback's
 * onLoaded with the path and 0L as the time.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class WriteSuccessTask implements Runnable {
  public final String path;

  public final FileContentCallback callback;

  public WriteSuccessTask(final String path,
      final FileContentCallback callback) {
    this.path = path;
    this.callback = callback;
  }

  @Override
  public final void run() {
    final String path = this.path;
    final FileContentCallback callback = this.callback;

    // Unlike SaveSuccessTask, the message comes before onLoaded, and no real timestamp is passed.
    SimulatorService.showMessage(path + " written successfully (1)");
    callback.onLoaded(path, 0L);
  }
}
