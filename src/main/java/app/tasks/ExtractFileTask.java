/*
 * Background I/O task that copies a stored file, looked up by id, into a file named after the
 * given name plus ".lcs", then posts a follow-up to the UI thread.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ExtractFileTask implements SimulatorService.IoTask
{
	public final FullscreenActivity activity;
	public final long fileId;
	public final String name;

	@Override
	public final void run() throws IOException
	{
		SimulatorService.FileSource src =
				activity.simulatorService.openFileById(fileId);

		try
		{
			activity.saveStream(src.stream, name + ".lcs");
		}
		finally
		{
			// The source stream is closed even if saving throws, and the UI step is then skipped.
			src.stream.close();
		}

		activity.runOnUiThread(new SaveAsLcsRunnable(activity, name));
	}
}
