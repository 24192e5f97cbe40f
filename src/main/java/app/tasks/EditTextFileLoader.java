/*
 * Opens the file at the activity's content URI for editing. It sets the name, MIME type and drive
 * id, persists them, copies the content into a fixed working file, and then posts a document
 * reload to the UI thread. An IOException propagates to whoever runs this IoTask.
 */
package app.tasks;

import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class EditTextFileLoader implements SimulatorService.IoTask {
    public final EditTextFileActivity activity;

    @Override
    public final void run() throws IOException {
        EditTextFileActivity editTextFileActivity = this.activity;
        // The file name comes from the URI's display name, and the MIME type is derived from that
        // name, so the order matters.
        editTextFileActivity.fileName = PreconditionUtils.displayNameOf(editTextFileActivity, editTextFileActivity.fileUri);
        editTextFileActivity.mimeType = TextUtil.mimeTypeOf(editTextFileActivity.fileName);
        editTextFileActivity.driveId = 0;
        editTextFileActivity.persistFileInfo();
        // ExampleFileLoader writes to this same working path, so only the most recent load's
        // content stays there.
        File file = new File(editTextFileActivity.getFilesDir() + "/EditTextFileContents");
        TextUtil.copyStream(editTextFileActivity.getContentResolver().openInputStream(editTextFileActivity.fileUri), new FileOutputStream(file));
        // The reload is posted only after the copy has returned.
        editTextFileActivity.runOnUiThread(new EditorRefreshRunnable(editTextFileActivity));
    }

    public EditTextFileLoader(EditTextFileActivity editTextFileActivity) {
        this.activity = editTextFileActivity;
    }
}
