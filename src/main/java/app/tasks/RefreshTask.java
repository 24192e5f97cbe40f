/*
 * Runnable that re-runs setupButtons on the picker activity reached through its
 * FileListLoadedListener owner.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class RefreshTask implements Runnable {
  public final FileListLoadedListener owner;

  public RefreshTask(final FileListLoadedListener owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    final DriveFilePickerActivity activity = owner.activity;
    activity.setupButtons();
  }
}
