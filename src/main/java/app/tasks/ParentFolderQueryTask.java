/*
 * Moves the picker up one folder on a worker thread. It looks up the current folder's parent in
 * FileMetadata, stores that parent as the new folderId when found, and posts a
 * ParentLookupCallback saying whether it found one.
 */
package app.tasks;

import android.database.Cursor;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

public final class ParentFolderQueryTask implements SimulatorService.IoTask {
  public final DriveFilePickerActivity.FolderNavigator navigation;

  @Override
  public void run() {
    // At most one row is read, the newest by modifiedTime. When no row matches, folderId stays
    // unchanged.
    Cursor c = navigation.activity.service.readableDatabase().query("FileMetadata",
        new String[]{"parent"},
        "id = " + navigation.activity.folderId, null, null,
        null, "modifiedTime DESC",
        "1");
    boolean hasParent = c.moveToNext();
    if (hasParent) {
      navigation.activity
          .folderId = c.getLong(c.getColumnIndex("parent"));
    }
    c.close();

    navigation.activity.runOnUiThread(new ParentLookupCallback(navigation, hasParent));
  }

  public ParentFolderQueryTask(DriveFilePickerActivity.FolderNavigator navigation) {
    this.navigation = navigation;
  }
}
