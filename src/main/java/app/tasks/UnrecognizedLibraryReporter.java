/*
 * Shows "<name> - Unrecognized library format" for the library name it was given. It reads the
 * service instance but calls only the static message method.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class UnrecognizedLibraryReporter implements Runnable {
    public final String libraryName;

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.libraryName;
        SimulatorService simulatorService = SimulatorService.instance;
        SimulatorService.showMessage(str + " - Unrecognized library format");
    }

    public UnrecognizedLibraryReporter(String str) {
        this.libraryName = str;
    }
}
