/*
 * Stateless shared runnable that announces the end of a successful synchronization.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.SynchronizerService;

public final class SyncSuccessTask implements Runnable {
    /**
     * A single shared instance is enough because the task holds no state.
     */
    public static final SyncSuccessTask INSTANCE = new SyncSuccessTask();

    @Override
    public final void run() {
        // SimulatorService.instance is read when the task runs, not when INSTANCE is created.
        SimulatorService service = SimulatorService.instance;
        // When no SimulatorService instance exists, the message goes to
        // SynchronizerService.showMessage instead of SimulatorService.showMessage.
        if (service == null) {
            SynchronizerService.showMessage("End of successful synchronization");
        } else {
            SimulatorService.showMessage("End of successful synchronization");
        }
    }
}
