/*
 * Starts importing an archive. It removes a trailing ".zip" of any case from the name and shows a
 * progress dialog reading "Extracting archive...". It then starts a ZipImportWithCleanupTask on a
 * new thread with the cancel target that holds the dialog, the trimmed name and the activity's
 * current file URI.
 */
package app.tasks;

import android.app.AlertDialog;
import android.net.Uri;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.Locale;
import java.util.Objects;

public final class ExtractZipTask implements Runnable {
    public final FullscreenActivity activity;
    public final String archiveName;

    public ExtractZipTask(FullscreenActivity fullscreenActivity, String archiveName) {
        this.activity = fullscreenActivity;
        this.archiveName = archiveName;
    }

    public final void run() {
        String str;
        FullscreenActivity activity = this.activity;
        String str2 = this.archiveName;
        Objects.requireNonNull(activity);
        // Example: "Parts.ZIP" becomes "Parts", since the last 4 characters are cut off;
        // "Parts.tar" is kept whole.
        if (str2.toUpperCase(Locale.ENGLISH).endsWith(".ZIP")) {
            str = str2.substring(0, str2.length() - 4);
        } else {
            str = str2;
        }
        FullscreenActivity.CancelTarget cancelTarget = activity.new CancelTarget(null);
        Uri uri = activity.fileUri;
        app.tasks.ProgressDialogHelper progressDialogHelper = new ProgressDialogHelper(activity);
        cancelTarget.progress = progressDialogHelper;
        progressDialogHelper.message = "Extracting archive...";
        AlertDialog alertDialog = progressDialogHelper.dialog;
        // The dialog may be null at this point; the text is also stored in the helper's message
        // field above.
        if (alertDialog != null) {
            alertDialog.setMessage("Extracting archive...");
        }
        cancelTarget.progress.show(1);
        cancelTarget.progress.setMax(1);
        cancelTarget.progress.dialog.show();
        // The import runs on its own thread, so this method returns as soon as that thread starts.
        new Thread(new ZipImportWithCleanupTask(cancelTarget, str, uri)).start();
    }
}
