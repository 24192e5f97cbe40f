/*
 * Runnable that opens a path with the activity's pending file id; the third flag is true unless
 * the path ends in ".lcs" or ".sch" in any letter case.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.Locale;

public final class DeferredOpenTask implements Runnable {
  public final String path;
  public final FullscreenActivity activity;

  @Override
  public final void run() {
    FullscreenActivity activity = this.activity;
    String path = this.path;
    activity.openFile(path, activity.pendingFileId, !(path.toLowerCase(Locale.ENGLISH).endsWith(".lcs")) && !(path.toLowerCase(Locale.ENGLISH).endsWith(".sch")), true);
  }

  public DeferredOpenTask(FullscreenActivity activity, String path) {
    this.activity = activity;
    this.path = path;
  }
}
