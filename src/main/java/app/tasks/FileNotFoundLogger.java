/*
 * Runnable that reports a missing file through SimulatorService.showError and passes along the
 * original FileNotFoundException. The message is the file's name plus " not found", e.g. "amp.lcs
 * not found".
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;

public final class FileNotFoundLogger implements Runnable {
    public final FileReference file;
    public final FileNotFoundException error;

    @Override
    public final void run() {
        FileReference fileReference = this.file;
        FileNotFoundException fileNotFoundException = this.error;
        SimulatorService simulatorService = SimulatorService.instance;
        SimulatorService.showError(fileReference.name + " not found", fileNotFoundException);
    }

    public FileNotFoundLogger(FileReference fileReference, FileNotFoundException fileNotFoundException) {
        this.file = fileReference;
        this.error = fileNotFoundException;
    }
}
