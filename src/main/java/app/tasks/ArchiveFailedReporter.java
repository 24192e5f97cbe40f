/*
 * Runs when a zip import job fails. It closes the job's progress dialog, then passes the stored
 * IOException, with a fixed message, to the service's static error call.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.util.Objects;

public final class ArchiveFailedReporter implements Runnable {
    public final FullscreenActivity.ZipImportJob task;
    public final IOException error;

    @Override // java.lang.Runnable
    public final void run() {
        this.task.progress.dismiss();
        // The activity is only null-checked here, because the error call is static.
        Objects.requireNonNull(this.task.activity);
        SimulatorService.showError("Failed to extract archive", this.error);
    }

    public ArchiveFailedReporter(FullscreenActivity.ZipImportJob zipImportJob, IOException iOException) {
        this.task = zipImportJob;
        this.error = iOException;
    }
}
