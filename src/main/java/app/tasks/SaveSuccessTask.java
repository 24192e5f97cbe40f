/*
 * UI step after a save: passes the path and timestamp to the saver's onLoaded, then shows "<path>
 * updated successfully".
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class SaveSuccessTask implements Runnable {
    public final long timestamp;
    public final String path;
    public final FileContentCallback saver;

    public SaveSuccessTask(FileContentCallback saver, String path, long timestamp) {
        this.saver = saver;
        this.path = path;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // onLoaded runs first, so a saver such as FileContentSaver clears its buffer before the
        // message appears.
        saver.onLoaded(path, timestamp);
        SimulatorService.showMessage(path + " updated successfully");
    }
}
