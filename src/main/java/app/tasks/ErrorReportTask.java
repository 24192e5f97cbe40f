/*
 * Failure step for a picker operation: it closes the database helper, dismisses the progress
 * dialog and reports the I/O error through showError. It then runs the callback, so the caller
 * continues just as it does after success.
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ErrorReportTask implements Runnable
{
	public final DriveFilePickerActivity activity;
	public final ProgressDialogHelper progress;
	public final IOException error;
	public final Runnable callback;

	@Override
	public final void run()
	{
		activity.service.databaseHelper.close();
		progress.dismiss();
		SimulatorService.showError("", error);
		callback.run();
	}
}
