/*
 * After a folder's file list arrives, restores the selection saved under "Choices" by keeping only
 * listed files whose IDs were saved, then refreshes the folder with a RefreshTask.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FileListLoadedListener implements DriveFilePickerActivity.SelectionCallback {
  public final DriveFilePickerActivity activity;

  @Override
  public void onFilesSelected(Collection<DriveFilePickerActivity.DriveFileItem> files) {
    Set<Long> savedSelectionIds = new HashSet();
    long[] savedIds = activity.savedState.getLongArray("Choices");
    for (int i = 0; i < savedIds.length; i++) {
      savedSelectionIds.add(savedIds[i]);
    }
    Set<DriveFilePickerActivity.DriveFileItem> newSelectedFiles = new HashSet();
    for (DriveFilePickerActivity.DriveFileItem file : files) {
      // Saved IDs that are no longer listed drop out, so files 4 and 7 with saved IDs 7 and 9
      // leave only file 7 selected.
      if (savedSelectionIds.contains(file.id)) {
        newSelectedFiles.add(file);
      }
    }
    activity.selectedFiles = newSelectedFiles;
    activity.refreshFolder(new RefreshTask(this));
  }

  public FileListLoadedListener(DriveFilePickerActivity activity) {
    this.activity = activity;
  }
}
