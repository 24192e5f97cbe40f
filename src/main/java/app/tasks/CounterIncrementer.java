/*
 * Runnable that reads the current progress field of the owner's ProgressDialogHelper and writes it
 * back one higher through setProgress.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * Advances the owner's progress display by one step.
 */
public final class CounterIncrementer implements Runnable {
    public final FullscreenActivity.CancelTarget owner;
    public final String value;

    public CounterIncrementer(FullscreenActivity.CancelTarget cancelTarget, String str) {
        this.owner = cancelTarget;
        this.value = str;
    }

    @Override
    public final void run() {
        ProgressDialogHelper progressHelper = this.owner.progress;
        // The new value goes through setProgress rather than the field directly, e.g. progress 4
        // becomes setProgress(5).
        progressHelper.setProgress(progressHelper.progress + 1);
    }
}
