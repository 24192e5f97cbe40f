/*
 * Runnable that reports a stored IOException through SimulatorService.showError when run.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ReportErrorTask2 implements Runnable {
    /**
     * Stored alongside the error but never read by run().
     */
    public final FullscreenActivity.CancelTarget parent;
    public final IOException error;

    @Override
    public final void run() {
        SimulatorService.showError("", this.error);
    }

    public ReportErrorTask2(FullscreenActivity.CancelTarget cancelTarget, IOException iOException) {
        this.parent = cancelTarget;
        this.error = iOException;
    }
}
