/*
 * Runnable that calls DriveFilePickerActivity.resetSelection on the activity reached through the
 * listener's outer.outer references, resolving that chain only when run.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class DriveRefreshTask implements Runnable {
    public final DriveFilePickerActivity.FolderLoader.Listener listener;

    @Override
    public final void run() {
        DriveFilePickerActivity.resetSelection(this.listener.outer.outer);
    }

    public DriveRefreshTask(DriveFilePickerActivity.FolderLoader.Listener handler) {
        this.listener = handler;
    }
}
