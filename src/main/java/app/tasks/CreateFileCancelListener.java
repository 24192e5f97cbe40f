/*
 * Dialog button handler that cancels the dialog and shows a "Create file canceled" message; the
 * dialog passed to the constructor is not kept.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.SimulatorService;

public class CreateFileCancelListener implements DialogInterface.OnClickListener {
  public CreateFileCancelListener(SimulatorService.CreateFileDialog dialog) {}

  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    paramDialogInterface.cancel();
    SimulatorService.showMessage("Create file canceled");
  }
}
