/*
 * Background I/O task that opens an output stream for a content URI and lets the content callback
 * write into it. It then closes the stream and posts a success task, carrying the name and the
 * callback, to the service's handler.
 */
package app.tasks;

import android.net.Uri;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.io.OutputStream;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class StreamWriteTask implements SimulatorService.IoTask
{
	public final SimulatorService service;
	public final Uri uri;
	public final FileContentCallback writer;
	public final String name;

	@Override
	public final void run() throws IOException
	{
		OutputStream stream = service.getContentResolver().openOutputStream(uri);

		try
		{
			writer.writeContent(stream);
		}
		finally
		{
			// The stream is closed even when writing throws, and the success task is then never
			// posted.
			stream.close();
		}

		WriteSuccessTask task = new WriteSuccessTask(name, writer);
		service.handler.post(task);
	}
}
