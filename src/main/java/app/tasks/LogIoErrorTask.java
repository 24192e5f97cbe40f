/*
 * Wraps an IOException in a Runnable that reports it through SimulatorService.showError, so the
 * report can be posted and run later.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class LogIoErrorTask implements Runnable {
    public final IOException error;

    @Override
    public final void run() {
        SimulatorService.showError("", this.error);
    }

    public LogIoErrorTask(IOException iOException) {
        this.error = iOException;
    }
}
