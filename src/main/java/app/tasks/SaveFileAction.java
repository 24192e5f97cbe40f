/*
 * Toolbar item that saves the edited file into the project directory under its name, its MIME type
 * and its existing driveId, with an EditTextFileSink as the callback. Without a project directory
 * it only shows a message.
 */
package app.tasks;

import android.app.Activity;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class SaveFileAction extends FullscreenActivity.ToolbarItem {
    public final EditTextFileActivity editor;

    @Override
    public void onSelected() {
        super.onSelected();
        EditTextFileActivity editTextFileActivity = this.editor;
        if (!editTextFileActivity.simulatorService.hasProjectDirectory()) {
            SimulatorService.showMessage("You must select a project directory first");
        } else {
            // Only the circuit+zip MIME type sends text read from the contents with readFrameText;
            // every other type sends an empty string.
            editTextFileActivity.simulatorService.saveFile(editTextFileActivity, editTextFileActivity.simulatorService.getProjectDirectoryId(), editTextFileActivity.fileName, "", editTextFileActivity.mimeType, editTextFileActivity.mimeType.equals("application/vnd.taldavan.circuit+zip") ? SimulatorService.readFrameText(editTextFileActivity.openContentsStream()) : "", editTextFileActivity.driveId, new EditTextFileSink(editTextFileActivity));
        }
    }

    public SaveFileAction(EditTextFileActivity editTextFileActivity, Activity activity, int i, String str) {
        super(activity, i, str);
        this.editor = editTextFileActivity;
    }
}
