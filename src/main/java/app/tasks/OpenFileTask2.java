/*
 * Runnable that opens a path with file id 0; the third flag is false when the path ends in ".lca",
 * ".lcs" or ".sch" in any case, so "A.SCH" gives false and "a.txt" gives true.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.Locale;

public final class OpenFileTask2 implements Runnable {
  public final String path;
  public final FullscreenActivity activity;

  @Override
  public final void run() {
    FullscreenActivity activity = this.activity;
    String path = this.path;
    activity.openFile(path, 0, !(path.toLowerCase(Locale.ENGLISH).endsWith(".lca")) && !(path.toLowerCase(Locale.ENGLISH).endsWith(".lcs")) && !(path.toLowerCase(Locale.ENGLISH).endsWith(".sch")), true);
  }

  public OpenFileTask2(FullscreenActivity activity, String path) {
    this.activity = activity;
    this.path = path;
  }
}
