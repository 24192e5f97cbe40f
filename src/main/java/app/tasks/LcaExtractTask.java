/*
 * Starts importing the activity's current file URI as an LCA archive. It strips a trailing ".lca"
 * in any case to get the target name, shows a one-step progress dialog, and runs the extraction on
 * a new thread.
 */
package app.tasks;

import android.app.AlertDialog;
import android.net.Uri;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.Locale;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class LcaExtractTask implements Runnable
{
	public final FullscreenActivity activity;
	public final String path;

	@Override
	public final void run()
	{
		String savePath;
		// Uppercasing with the English locale keeps the suffix check stable under locale case
		// rules; e.g. "bus.Lca" gives "bus", while "bus" stays as it is.
		if (path.toUpperCase(Locale.ENGLISH).endsWith(".LCA"))
			savePath = path.substring(0, path.length() - 4);
		else
			savePath = path;
		FullscreenActivity.ZipImportJob importer = activity.new ZipImportJob(null);
		Uri uri = activity.fileUri;
		ProgressDialogHelper progress = new ProgressDialogHelper(activity);
		importer.progress = progress;
		progress.message = "Extracting LCA archive...";
		AlertDialog dialog = progress.dialog;
		if (dialog != null)
			dialog.setMessage("Extracting LCA archive...");
		importer.progress.show(1);
		importer.progress.setMax(1);
		importer.progress.setProgress(1);
		importer.progress.dialog.show();
		// The import task gets the importer with its progress dialog already attached and shown.
		new Thread(new ZipFolderImportTask(importer, savePath, uri)).start();
	}
}
