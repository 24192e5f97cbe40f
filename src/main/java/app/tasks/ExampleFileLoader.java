/*
 * Loads a bundled example into the editor. It copies the asset named by the activity's file name
 * into the same working file that EditTextFileLoader uses, then calls loadDocument on the UI
 * thread. Unlike that loader, it keeps the current file name and persists no file info.
 */
package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class ExampleFileLoader implements SimulatorService.IoTask {

    public final EditTextFileActivity activity;

    public ExampleFileLoader(EditTextFileActivity editTextFileActivity) {
        this.activity = editTextFileActivity;
    }

    @Override
    public final void run() throws IOException {
        EditTextFileActivity editTextFileActivity = this.activity;
        Objects.requireNonNull(editTextFileActivity);
        File file = new File(editTextFileActivity.getFilesDir() + "/EditTextFileContents");
        // The activity's fileName must already be set, because it picks the asset: "x.txt" opens
        // "example subcircuits/x.txt".
        TextUtil.copyStream(editTextFileActivity.getAssets().open("example subcircuits/" + editTextFileActivity.fileName), new FileOutputStream(file));
        editTextFileActivity.runOnUiThread(() -> editTextFileActivity.loadDocument());
    }
}
