/*
 * Runnable that sets a progress dialog's message to the given text, a space and the file item's
 * name; e.g. "Copying" and "a.lcs" give "Copying a.lcs".
 */
package app.tasks;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class LogEntryTask implements Runnable
{
	public final ProgressDialogHelper progress;
	public final String message;
	public final DriveFilePickerActivity.DriveFileItem entry;

	@Override
	public final void run()
	{
		progress.setMessage(new StringBuilder().append(message).append(" ").append(entry.name).toString());
	}
}
