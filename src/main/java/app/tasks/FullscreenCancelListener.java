/*
 * Dialog button handler that cancels the clicked dialog and does nothing else; the activity given
 * to the constructor is dropped.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;

public class FullscreenCancelListener implements DialogInterface.OnClickListener {
  public FullscreenCancelListener(FullscreenActivity context) {}
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    paramDialogInterface.cancel();
  }
}
