/*
 * Resets the selection in the file picker by passing the object two outer links away from the
 * folder listener to DriveFilePickerActivity.resetSelection.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class RefreshFilesRunnable implements Runnable {
    public final DriveFilePickerActivity.FolderLoader.Listener listener;

    @Override // java.lang.Runnable
    public final void run() {
        DriveFilePickerActivity.resetSelection(this.listener.outer.outer);
    }

    public RefreshFilesRunnable(DriveFilePickerActivity.FolderLoader.Listener listener) {
        this.listener = listener;
    }
}
