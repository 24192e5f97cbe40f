/*
 * Shows a message suggesting a different file manager after a SecurityException. The picker
 * activity is only checked for null, which throws before the message appears.
 */
package app.tasks;

import com.taldavan.circuitsafari.PickSymbolLibrariesActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public final class SecurityErrorNotifier implements Runnable {
    public final PickSymbolLibrariesActivity activity;

    public SecurityErrorNotifier(PickSymbolLibrariesActivity pickSymbolLibrariesActivity) {
        this.activity = pickSymbolLibrariesActivity;
    }

    public final void run() {
        Objects.requireNonNull(this.activity);
        SimulatorService.showMessage("SecurityException - try using a different file manager");
    }
}
