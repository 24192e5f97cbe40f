/*
 * Finishes a parent-folder lookup on the UI thread. It reloads the now-changed folder or reports
 * that none exists, then enables the back button only away from the root folder.
 */
package app.tasks;

import android.view.View;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SimulatorService;

public final class ParentLookupCallback implements Runnable {
  public final DriveFilePickerActivity.FolderNavigator navigation;
  public final boolean hasParent;

  @Override
  public void run() {
    if (hasParent) {
      // the activity's folderId is now the parent ID
      navigation.activity.refreshFolder(NoOpRunnable.INSTANCE);
    } else {
      SimulatorService.showMessage("The folder has no parents");
    }

    // This check runs in both branches, so the button also turns off when the move landed on the
    // root.
    boolean topLevel = navigation.activity.service.rootFileId == navigation.activity.
        folderId;

    View backButton = navigation.activity.
        findViewById(R.id.back_button);
    backButton.setEnabled(!topLevel);
  }

  public ParentLookupCallback(DriveFilePickerActivity.FolderNavigator navigation, boolean hasParent) {
    this.navigation = navigation;
    this.hasParent = hasParent;
  }
}
