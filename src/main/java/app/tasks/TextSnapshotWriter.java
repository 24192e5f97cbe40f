package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes activity.pendingContents as bytes in the platform default charset, and clears the text once
 * the file is loaded.
 */
public class TextSnapshotWriter implements FileContentCallback {
  public final FullscreenActivity activity;

  @Override
  public void onLoaded(String path, long ticket) {
    // If writeContent runs after this, it throws NullPointerException.
    activity.pendingContents = null;
  }

  @Override
  public void writeContent(OutputStream out) throws IOException {
    out.write(activity.pendingContents.getBytes());
  }

  public TextSnapshotWriter(FullscreenActivity activity) {
    this.activity = activity;
  }
}
