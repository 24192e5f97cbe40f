/*
 * Completion step for a picker operation: it closes the service's database helper, dismisses the
 * progress dialog, then runs the caller's callback.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CloseAndRunTask implements Runnable
{
	public final DriveFilePickerActivity activity;
	public final ProgressDialogHelper progress;
	public final Runnable callback;

	@Override
	public final void run()
	{
		activity.service.databaseHelper.close();
		progress.dismiss();
		// The callback runs last, so it sees the dialog gone and the database helper closed.
		callback.run();
	}
}
