/*
 * Shows "IOException reading <name>", with the caught exception attached, for a file that a load
 * thread failed to read.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class IoErrorReporter implements Runnable {
    public final RefreshIndexTask.LoadThread thread;
    public final FileReference file;
    public final IOException error;

    @Override // java.lang.Runnable
    public final void run() {
        RefreshIndexTask.LoadThread loadThread = this.thread;
        FileReference fileReference = this.file;
        IOException iOException = this.error;
        // getClass throws a NullPointerException if the chain to the service holds a null; its
        // result is not used.
        loadThread.outer.owner.service.getClass();
        SimulatorService.showError("IOException reading " + fileReference.name, iOException);
    }

    public IoErrorReporter(RefreshIndexTask.LoadThread loadThread, FileReference fileReference, IOException iOException) {
        this.thread = loadThread;
        this.file = fileReference;
        this.error = iOException;
    }
}
