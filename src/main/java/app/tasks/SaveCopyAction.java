/*
 * Toolbar item that saves a copy of the edited file into the project directory under its current
 * name and MIME type. It passes 0L where SaveFileAction passes the editor's driveId, and it uses
 * an EditorStorage callback.
 */
package app.tasks;

import android.app.Activity;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class SaveCopyAction extends FullscreenActivity.ToolbarItem {
    public final EditTextFileActivity editor;

    @Override
    public void onSelected() {
        super.onSelected();
        EditTextFileActivity editTextFileActivity = this.editor;
        if (!editTextFileActivity.simulatorService.hasProjectDirectory()) {
            SimulatorService.showMessage("You must select a project directory first");
        } else {
            // For the circuit+zip MIME type, the text argument is read from the file contents with
            // readFrameText; for any other type it is an empty string.
            editTextFileActivity.simulatorService.saveFile(editTextFileActivity, editTextFileActivity.simulatorService.getProjectDirectoryId(), editTextFileActivity.fileName, "", editTextFileActivity.mimeType, editTextFileActivity.mimeType.equals("application/vnd.taldavan.circuit+zip") ? SimulatorService.readFrameText(editTextFileActivity.openContentsStream()) : "", 0L, new EditorStorage(editTextFileActivity));
        }
    }

    public SaveCopyAction(EditTextFileActivity editTextFileActivity, Activity activity, int i, String str) {
        super(activity, i, str);
        this.editor = editTextFileActivity;
    }
}
