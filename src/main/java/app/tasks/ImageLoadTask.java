/*
 * Background download of a thumbnail: opens the URL, decodes the bytes into a Drawable and posts a
 * ThumbnailApplier to the UI thread. The applier gets the cached item and the drawable. Any
 * IOException ends the task quietly, with no thumbnail applied.
 */
package app.tasks;

import android.graphics.drawable.Drawable;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ImageLoadTask implements Runnable {
  public final FileListAdapter loader;

  public final String url;

  public final DriveFilePickerActivity.ItemCache callback;

  public ImageLoadTask(final FileListAdapter loader,
      final String url,
      final DriveFilePickerActivity.ItemCache callback) {
    this.loader = loader;
    this.url = url;
    this.callback = callback;
  }

  @Override
  public final void run() {
    final FileListAdapter loader = this.loader;
    final String url = this.url;
    final DriveFilePickerActivity.ItemCache callback = this.callback;

    try {
      final URL u = new URL(url);
      // connect() opens one connection, and openStream() below opens its own, so the image bytes
      // come from the second request.
      URLConnection conn = u.openConnection();
      conn.connect();
      InputStream is =
          new BufferedInputStream(u.openStream());
      // Drawable.createFromStream returns null when decoding fails; that null is still handed to
      // ThumbnailApplier.
      Drawable d = Drawable.createFromStream(is, null);
      is.close();
      loader.activity.runOnUiThread(new ThumbnailApplier(callback, d));
    } catch (IOException e) {
      /* Ignore */
    }
  }
}
