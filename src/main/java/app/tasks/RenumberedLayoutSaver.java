/*
 * Content callback for a renumbered PCB layout: writeContent writes pendingContents as bytes, and
 * onLoaded clears it and announces success.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.io.OutputStream;

public class RenumberedLayoutSaver implements FileContentCallback {
    public final FullscreenActivity activity;

    public RenumberedLayoutSaver(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(String path, long lastModified) {
        // After this, pendingContents is null, so a later writeContent call would throw; writing
        // has to finish before onLoaded runs.
        activity.pendingContents = null;
        SimulatorService.showMessage("Successfully renumbered PCB layout");
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        byte[] buf = activity.pendingContents.getBytes();
        out.write(buf);
    }
}
