/*
 * Dialog button handler that cancels the clicked dialog; the editing activity passed in is neither
 * stored nor used.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.EditTextFileActivity;

public class EditTextCancelListener implements DialogInterface.OnClickListener {
  public EditTextCancelListener(EditTextFileActivity context) {}
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    paramDialogInterface.cancel();
  }
}
