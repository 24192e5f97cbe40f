/*
 * Counts one more zip entry and sets the progress maximum to the new count, so three runs give 3.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ZipImportProgressUpdater implements Runnable {
  public final FullscreenActivity.ZipImportJob state;

  @Override
  public void run() {
    state.progress.setMax(++state.completedCount);
  }

  public ZipImportProgressUpdater(FullscreenActivity.ZipImportJob state) {
    this.state = state;
  }
}
