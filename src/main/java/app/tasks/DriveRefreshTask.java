package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

/**
 * Runnable that resets the file picker selection of the activity owning the given load-result
 * handler.
 */
public final class DriveRefreshTask implements Runnable {
    public final DriveFilePickerActivity.LoadTask.ResultHandler listener;

    @Override
    public final void run() {
        DriveFilePickerActivity.resetSelection(this.listener.parent.activity);
    }

    public DriveRefreshTask(DriveFilePickerActivity.LoadTask.ResultHandler handler) {
        this.listener = handler;
    }
}
