/*
 * Runnable that runs an I/O task and then posts exactly one follow-up to the UI thread. On success
 * it posts a task that closes the progress helper. A FileNotFoundException gets a not-found
 * notifier, and any other IOException gets an error task that carries the exception.
 */
package app.tasks;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class TaskRunner implements Runnable {
  public final SimulatorService.IoTask task;
  public final ProgressDialogHelper callback;
  public final PickSymbolLibrariesActivity activity;

  public final void run() {
    PickSymbolLibrariesActivity activity = this.activity;
    SimulatorService.IoTask task = this.task;
    ProgressDialogHelper callback = this.callback;
    try {
      task.run();
      activity.runOnUiThread(new CloseHandleTask(callback));
    } catch (FileNotFoundException fnfe) {
      // This catch must come before the IOException one because FileNotFoundException is its
      // subclass; in the reverse order this branch would be unreachable.
      activity.runOnUiThread(new FileNotFoundNotifier(activity, callback));
    } catch (IOException ioe) {
      activity.runOnUiThread(new LibraryLoadErrorTask(activity, callback, ioe));
    }
  }

  public TaskRunner(PickSymbolLibrariesActivity activity, SimulatorService.IoTask task, ProgressDialogHelper callback) {
    this.activity = activity;
    this.task = task;
    this.callback = callback;
  }
}
