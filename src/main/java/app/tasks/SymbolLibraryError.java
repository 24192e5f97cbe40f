/*
 * Runnable that shows "Error in symbol library " followed by the stored text through
 * SimulatorService.showMessage.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class SymbolLibraryError implements Runnable {
    public final String message;

    @Override
    public final void run() {
        String str = this.message;
        SimulatorService simulatorService = SimulatorService.instance;
        SimulatorService.showMessage("Error in symbol library " + str);
    }

    public SymbolLibraryError(String str) {
        this.message = str;
    }
}
