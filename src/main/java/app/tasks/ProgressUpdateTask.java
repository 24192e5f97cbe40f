/*
 * Applies a progress value to a dialog helper. It stores the value in the helper's progress field,
 * moves the progress bar to it, then refreshes the helper's progress text.
 */
package app.tasks;

public final class ProgressUpdateTask implements Runnable {
    public final ProgressDialogHelper owner;
    public final int progress;

    public ProgressUpdateTask(ProgressDialogHelper progressDialogHelper, int progress) {
        this.owner = progressDialogHelper;
        this.progress = progress;
    }

    public final void run() {
        app.tasks.ProgressDialogHelper helper = this.owner;
        int n = this.progress;
        helper.progress = n;
        helper.progressBar.setProgress(n);
        helper.updateProgressText();
    }
}
