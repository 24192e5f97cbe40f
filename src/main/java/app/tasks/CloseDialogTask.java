/*
 * Runnable wrapper that dismisses a progress dialog whenever it is run or posted.
 */
package app.tasks;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CloseDialogTask implements Runnable
{
	public final ProgressDialogHelper progress;

	@Override
	public final void run()
	{
		progress.dismiss();
	}
}
