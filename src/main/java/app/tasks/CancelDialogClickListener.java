/*
 * Dialog click handler that cancels the dialog and then resumes the activity's loading.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;

public class CancelDialogClickListener implements DialogInterface.OnClickListener {
	public final FullscreenActivity activity;
	public final boolean flag;

	public CancelDialogClickListener(FullscreenActivity activity, boolean flag) {
		this.activity=activity;
		this.flag=flag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// Passes false and true in the first two arguments and forwards the flag stored at
		// construction unchanged as the third.
		activity.continueLoading(false,true,flag);
	}

}
