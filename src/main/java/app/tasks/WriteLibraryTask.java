/*
 * IO task that opens the activity's pending file by its id and parses it into a CircuitState,
 * using a MIME type derived from the pending file name. It stores the result under that name, then
 * posts a DeferredOpenTask with the given path to the UI thread.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;
import sim.state.CircuitState;

import java.io.IOException;

public final class WriteLibraryTask implements SimulatorService.IoTask {
    public final FullscreenActivity activity;
    public final String path;

    @Override
    public final void run() throws IOException {
        FullscreenActivity fullscreenActivity = this.activity;
        String str = this.path;

        SimulatorService.FileSource fileSource = fullscreenActivity.simulatorService.openFileById(fullscreenActivity.pendingFileId);
        try {
            // Parse errors propagate to the caller, and in that case nothing is stored or posted.
            CircuitState circuitState = SimulatorService.parseFile(fileSource.stream, TextUtil.mimeTypeOf(fullscreenActivity.pendingFileName), fullscreenActivity.pendingFileName, 0L, false);
            circuitState.loaded = true;
            fullscreenActivity.storeCircuit(fullscreenActivity.pendingFileName, circuitState);
            fullscreenActivity.runOnUiThread(new DeferredOpenTask(fullscreenActivity, str));
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            fileSource.stream.close();
        }
    }

    public WriteLibraryTask(FullscreenActivity fullscreenActivity, String str) {
        this.activity = fullscreenActivity;
        this.path = str;
    }
}
