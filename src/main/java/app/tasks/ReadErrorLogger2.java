/*
 * Shows an error for a failed library file read, titled "IOException reading " plus the
 * reference's name, e.g. "IOException reading parts.lib", with the exception attached.
 */
package app.tasks;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ReadErrorLogger2 implements Runnable {
    public final FileReference task;
    public final IOException error;

    public ReadErrorLogger2(FileReference fileReference, IOException iOException) {
        this.task = fileReference;
        this.error = iOException;
    }

    public final void run() {
        FileReference reference = this.task;
        IOException iOException = this.error;
        SimulatorService service = SimulatorService.instance;
        SimulatorService.showError(PaintUtil.newBuilder("IOException reading ").append(reference.name).toString(), iOException);
    }
}
