/*
 * Dialog button listener that cancels its dialog whichever button is pressed; the constructor
 * argument is not stored.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.EditTextFileActivity;

public class CancelDialogListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
  }

  public CancelDialogListener(EditTextFileActivity a) {

  }
}
