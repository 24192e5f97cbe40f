/*
 * Runnable that reports a finished archive extraction by showing a fixed message through the
 * simulator service's static showMessage.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ArchiveSuccessTask implements Runnable
{
	public final FullscreenActivity.CancelTarget holder;

	@Override
	public final void run()
	{
		SimulatorService.showMessage("Archive successfully extracted");
	}
}
