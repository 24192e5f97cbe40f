/*
 * Dialog button handler that only cancels the dialog it is attached to; the activity passed to the
 * constructor is not kept.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
  public CancelClickListener(final DriveFilePickerActivity activity) {}

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    dialog.cancel();
  }
}
