/*
 * Shows "<name> not found", with the FileNotFoundException attached, for a file that a load thread
 * could not open.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;

public final class FileNotFoundReporter implements Runnable {
    public final RefreshIndexTask.LoadThread thread;
    public final FileReference file;
    public final FileNotFoundException error;

    @Override // java.lang.Runnable
    public final void run() {
        RefreshIndexTask.LoadThread loadThread = this.thread;
        FileReference fileReference = this.file;
        FileNotFoundException fileNotFoundException = this.error;
        // getClass throws a NullPointerException if any link from the thread to the service is
        // null; its result is not used.
        loadThread.outer.owner.service.getClass();
        // The error call is static, so the service instance is not passed.
        SimulatorService.showError(fileReference.name + " not found", fileNotFoundException);
    }

    public FileNotFoundReporter(RefreshIndexTask.LoadThread loadThread, FileReference fileReference, FileNotFoundException fileNotFoundException) {
        this.thread = loadThread;
        this.file = fileReference;
        this.error = fileNotFoundException;
    }
}
