/*
 * Opens the named file in the activity when run, passing fixed arguments 0L, true and true to
 * openFile.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ShowFileTask implements Runnable {
    public final FullscreenActivity activity;
    public final String fileName;

    @Override
    public final void run() {
        this.activity.openFile(this.fileName, 0L, true, true);
    }

    public ShowFileTask(FullscreenActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }
}
