/*
 * Saves the activity's circuit under the given name when run, adding the .lcs extension.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class CircuitSaveTask implements Runnable {
  public final FullscreenActivity activity;
  public final String name;

  @Override
  public void run() {
    // The name arrives without an extension, so "demo" is saved as "demo.lcs".
    activity.saveAs(name + ".lcs", 0, false, false);
  }

  public CircuitSaveTask(FullscreenActivity activity, String name) {
    this.activity = activity;
    this.name = name;
  }
}
