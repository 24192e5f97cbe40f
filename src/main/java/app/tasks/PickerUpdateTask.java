/*
 * Completion step of the delete flow: resets the picker selection on the activity held by the
 * owning DeleteSelectedClickListener.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class PickerUpdateTask implements Runnable {
  public final DeleteSelectedClickListener owner;

  public PickerUpdateTask(final DeleteSelectedClickListener owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    DriveFilePickerActivity.resetSelection(owner.activity);
  }
}
