/*
 * Toolbar item that starts DriveFilePickerActivity so the user can pick a text file, beginning in
 * the project directory. The picker's result goes back to the editor's onActivityResult with
 * request code 1.
 */
package app.tasks;

import android.app.Activity;
import android.content.Intent;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;

public class OpenFileAction extends FullscreenActivity.ToolbarItem {
    public final EditTextFileActivity editor;

    @Override
    public void onSelected() {
        super.onSelected();
        EditTextFileActivity editTextFileActivity = this.editor;
        // Without a project directory there is no start folder, so the user gets a message and no
        // picker opens.
        if (!editTextFileActivity.simulatorService.hasProjectDirectory()) {
            SimulatorService.showMessage("You must select a project directory first");
            return;
        }
        Intent intent = new Intent(editTextFileActivity.getBaseContext(), DriveFilePickerActivity.class);
        intent.putExtra("Title", "Select text file to open");
        intent.putExtra("StartFolder", editTextFileActivity.simulatorService.getProjectDirectoryId());
        // An empty MimeTypes list is sent rather than leaving the extra out.
        intent.putStringArrayListExtra("MimeTypes", new ArrayList<>());
        editTextFileActivity.startActivityForResult(intent, 1);
    }

    public OpenFileAction(EditTextFileActivity editTextFileActivity, Activity activity, int i, String str) {
        super(activity, i, str);
        this.editor = editTextFileActivity;
    }
}
