/*
 * Runs when a zip import job finishes without error. It closes the job's progress dialog, then
 * reports success through the service's static message call.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public final class ArchiveExtractSuccess implements Runnable {
    public final FullscreenActivity.ZipImportJob extractTask;

    @Override // java.lang.Runnable
    public final void run() {
        this.extractTask.progress.dismiss();
        // Throws a NullPointerException when the job has no activity, after the dialog is already
        // dismissed.
        Objects.requireNonNull(this.extractTask.activity);
        SimulatorService.showMessage("Archive successfully extracted");
    }

    public ArchiveExtractSuccess(FullscreenActivity.ZipImportJob zipImportJob) {
        this.extractTask = zipImportJob;
    }
}
