/*
 * Dialog button handler that calls EditTextFileActivity.resetDocument with the activity given to
 * the constructor; the dialog and the button are not used.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.EditTextFileActivity;

public class SaveTextListener implements DialogInterface.OnClickListener {
  public final EditTextFileActivity activity;

  public SaveTextListener(EditTextFileActivity argContext) {
      this.activity = argContext;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    EditTextFileActivity.resetDocument(this.activity);
  }
}
