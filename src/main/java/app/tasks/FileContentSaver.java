/*
 * Content callback that writes the activity's pendingContents as bytes and clears pendingContents
 * when onLoaded is called.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.IOException;
import java.io.OutputStream;

public class FileContentSaver implements FileContentCallback {
    public final FullscreenActivity activity;

    public FileContentSaver(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(String path, long lastModified) {
        activity.pendingContents = null;
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        // getBytes uses the platform default charset. pendingContents must still be non-null here,
        // so writeContent has to run before onLoaded clears it.
        byte[] buf = activity.pendingContents.getBytes();
        out.write(buf);
    }
}
