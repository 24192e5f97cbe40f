/*
 * File callback that writes the activity's pending text as bytes in the platform default charset,
 * then clears the pending text once the file is reported loaded.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.IOException;
import java.io.OutputStream;

public class TextDocumentWriter implements FileContentCallback {
	public final FullscreenActivity activity;

	public TextDocumentWriter(FullscreenActivity activity) {
		this.activity=activity;
	}

	@Override
	public void writeContent(OutputStream stream) throws IOException {
		stream.write(activity.pendingContents.getBytes());
	}

	@Override
	public void onLoaded(String fileName, long size) {
		activity.pendingContents=null;
	}
}
