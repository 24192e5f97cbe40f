/*
 * Shows an IOException to the user through whichever service is running: SimulatorService's error
 * display when it has an instance, otherwise SynchronizerService's message display. A null
 * exception message is shown as the text "null", and nothing is shown when neither service has an
 * instance.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.SynchronizerService;

import java.io.IOException;

public final class ReportErrorTask implements Runnable {
    public final IOException error;

    @Override
    public final void run() {
        SimulatorService instance = SimulatorService.instance;
        if (instance == null) {
            if (instance != null) {
                SimulatorService.showError("", this.error);
            } else if (SynchronizerService.instance != null) {
                String message = this.error.getMessage();
                if (message == null) {
                    message = "null";
                }
                SynchronizerService.showMessage(message);
            }
        } else {
            SimulatorService.showError("", this.error);
        }
    }

    public ReportErrorTask(IOException error) {
        this.error = error;
    }
}
