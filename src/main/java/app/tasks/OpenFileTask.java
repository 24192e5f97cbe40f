/*
 * I/O task that loads a circuit by name. It finds the file through the simulator service, parses
 * it, marks it loaded and stores it under the found name, then queues a CircuitLoader on the UI
 * thread with the requested name and the reload flag. Any IOException, including a file that is
 * not found, first posts a ReloadCircuitTask to the service handler and is then rethrown.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import sim.state.CircuitState;

public final class OpenFileTask implements SimulatorService.IoTask {
    public final FullscreenActivity activity;
    public final String fileName;
    public final boolean reload;

    public OpenFileTask(FullscreenActivity fullscreenActivity, String str, boolean reload) {
        this.activity = fullscreenActivity;
        this.fileName = str;
        this.reload = reload;
    }

    public final void run() throws IOException {
        FullscreenActivity activity = this.activity;
        String str = this.fileName;
        boolean reload = this.reload;
        Objects.requireNonNull(activity);
        try {
            // loadedFiles is not checked here, so the file is parsed again on every run.
            SimulatorService.FileSource findFile = activity.simulatorService.findFile(str);
            if (findFile != null) {
                CircuitState loadState = SimulatorService.parseFileSource(findFile, false);
                loadState.loaded = true;
                activity.storeCircuit(findFile.name, loadState);
                // Returning here skips the throw below; the throw is reached only when findFile is
                // null.
                activity.runOnUiThread(new CircuitLoader(activity, str, reload));
                return;
            }
            throw new FileNotFoundException();
        } catch (IOException e) {
            ReloadCircuitTask reloadCircuitTask = new ReloadCircuitTask(activity);
            // The task is posted to the service's handler rather than run here, before the
            // exception leaves this method.
            SimulatorService.instance.handler.post(reloadCircuitTask);
            throw e;
        }
    }
}
