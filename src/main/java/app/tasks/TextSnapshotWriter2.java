/*
 * Writes the activity's pending contents as bytes in the platform default charset and clears them
 * when onLoaded reports the file loaded. writeContent must come before onLoaded, because
 * afterwards the contents are null.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.IOException;
import java.io.OutputStream;

public class TextSnapshotWriter2 implements FileContentCallback {
  public final FullscreenActivity activity;

  @Override
  public void onLoaded(String path, long ticket) {
    activity.pendingContents = null;
  }

  @Override
  public void writeContent(OutputStream out) throws IOException {
    out.write(activity.pendingContents.getBytes());
  }

  public TextSnapshotWriter2(FullscreenActivity activity) {
    this.activity = activity;
  }
}
