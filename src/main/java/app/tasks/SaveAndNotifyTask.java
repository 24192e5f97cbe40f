/*
 * Runnable that reports a finished write: it passes the name and the long value to the callback's
 * onLoaded, then shows a message that the named file was written.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class SaveAndNotifyTask implements Runnable {
  public final String name;
  public final long size;
  public final FileContentCallback target;

  @Override
  public final void run() {
    FileContentCallback target = this.target;
    String name = this.name;
    target.onLoaded(name, this.size);
    SimulatorService.showMessage(name + " written successfully (2)");
  }

  public SaveAndNotifyTask(FileContentCallback target, String name, long size) {
    this.target = target;
    this.name = name;
    this.size = size;
  }
}
