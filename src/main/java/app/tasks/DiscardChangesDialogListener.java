/*
 * Answers a dialog click by showing a second confirmation that edits to the circuit will be lost.
 * OK resets the editor and resumes loading with true as the first flag. Cancel closes the dialog
 * and resumes with false. Both pass loadAfterChange through unchanged.
 */
package app.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;

public class DiscardChangesDialogListener implements DialogInterface.OnClickListener {
	public final FullscreenActivity activity;
	public final boolean loadAfterChange;

	public DiscardChangesDialogListener(FullscreenActivity activity, boolean loadAfterChange) {
		this.activity = activity;
		this.loadAfterChange = loadAfterChange;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// setCancelable(false) blocks back presses and outside taps, so one of the two buttons
		// always decides how loading resumes.
		builder.setMessage("The changes to the circuit being edited will be lost").setCancelable(
			false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.resetEditor();

				activity.continueLoading(true, true, loadAfterChange);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				dialog.cancel();

				activity.continueLoading(false, true, loadAfterChange);
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}
}
