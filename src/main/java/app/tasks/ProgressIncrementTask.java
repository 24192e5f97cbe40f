/*
 * Runnable that advances the extraction progress by one, bumping the counter shared on the cancel
 * target.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ProgressIncrementTask implements Runnable
{
	public final FullscreenActivity.CancelTarget holder;

	@Override
	public final void run()
	{
		final FullscreenActivity.CancelTarget holder = this.holder;
		// Pre-increment means the first run shows 1, not 0.
		holder.progress.setProgress(++holder.extractedCount);
	}
}
