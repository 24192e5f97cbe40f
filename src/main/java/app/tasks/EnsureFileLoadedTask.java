/*
 * I/O task that makes sure a named circuit is in the activity's loadedFiles map. On a miss, it
 * finds the file through the simulator service, parses it, marks it loaded and stores it. If the
 * service cannot find the file, FileNotFoundException is thrown to the caller.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import sim.state.CircuitState;

public final class EnsureFileLoadedTask implements SimulatorService.IoTask {
    public final FullscreenActivity activity;
    public final String fileName;

    public EnsureFileLoadedTask(FullscreenActivity fullscreenActivity, String str) {
        this.activity = fullscreenActivity;
        this.fileName = str;
    }

    public final void run() throws IOException {
        FullscreenActivity activity = this.activity;
        String str = this.fileName;
        // The key is upper-cased with Locale.ENGLISH, so "amp.sch" and "AMP.SCH" look up the same
        // entry on every device locale.
        CircuitState circuitState = activity.loadedFiles.get(str.toUpperCase(Locale.ENGLISH));
        if (circuitState == null) {
            SimulatorService.FileSource findFile = activity.simulatorService.findFile(str);
            if (findFile != null) {
                CircuitState loadState = SimulatorService.parseFileSource(findFile, false);
                loadState.loaded = true;
                // Stored under the name the service returned for the file, not under the requested
                // string.
                activity.storeCircuit(findFile.name, loadState);
            } else {
                throw new FileNotFoundException();
            }
        }
    }
}
