package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * Counting pass of a zip import: each entry found raises the progress maximum by one.
 */
public final class CleanupImportProgressUpdater implements Runnable {
    public final FullscreenActivity.CancelTarget holder;

    public CleanupImportProgressUpdater(FullscreenActivity.CancelTarget holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        this.holder.progress.setMax(++this.holder.entryCount);
    }
}
