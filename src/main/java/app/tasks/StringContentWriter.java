/*
 * Content callback that writes the activity's pending text as bytes in the platform default
 * charset.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.IOException;
import java.io.OutputStream;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class StringContentWriter implements FileContentCallback
{
	public final FullscreenActivity activity;

	@Override
	public void onLoaded(String fileName, long size)
	{
		// The pending text is cleared once the file is reported loaded.
		activity.pendingContents = null;
	}

	@Override
	public void writeContent(OutputStream output) throws IOException
	{
		// pendingContents must be non-null here, so writing has to come before onLoaded clears it.
		output.write(activity.pendingContents.getBytes());
	}
}
