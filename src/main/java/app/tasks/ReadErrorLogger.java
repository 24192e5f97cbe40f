/*
 * Runnable that reports a failed read through SimulatorService.showError and passes along the
 * original IOException. The message is built from the file's name, e.g. "IOException reading
 * amp.lcs".
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ReadErrorLogger implements Runnable {
    public final FileReference file;
    public final IOException error;

    @Override
    public final void run() {
        FileReference fileReference = this.file;
        IOException iOException = this.error;
        SimulatorService simulatorService = SimulatorService.instance;
        SimulatorService.showError("IOException reading " + fileReference.name, iOException);
    }

    public ReadErrorLogger(FileReference fileReference, IOException iOException) {
        this.file = fileReference;
        this.error = iOException;
    }
}
