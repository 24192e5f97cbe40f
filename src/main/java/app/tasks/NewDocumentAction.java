/*
 * A toolbar item for the text editor. After the base item's handling, it asks in a dialog titled
 * "New" whether to clear the text file. OK goes to SaveTextListener and Cancel to
 * EditTextCancelListener, both bound to the activity.
 */
package app.tasks;

import android.app.Activity;
import android.app.AlertDialog;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.List;
import java.util.Objects;

public class NewDocumentAction extends FullscreenActivity.ToolbarItem {
    public final EditTextFileActivity activity;

    public NewDocumentAction(EditTextFileActivity editTextFileActivity, Activity activity, int id, String title) {
        super(activity, id, title);
        this.activity = editTextFileActivity;
    }

    @Override
    public void onSelected() {
        super.onSelected();
        EditTextFileActivity editTextFileActivity = this.activity;
        List<String> list = EditTextFileActivity.textMimeTypes;
        Objects.requireNonNull(editTextFileActivity);
        AlertDialog.Builder builder = new AlertDialog.Builder(editTextFileActivity);
        builder.setTitle("New").setMessage("Are you sure you want to clear the text file?").setPositiveButton("OK", new SaveTextListener(editTextFileActivity)).setNegativeButton("Cancel", new EditTextCancelListener(editTextFileActivity));
        // The dialog only asks; the clearing itself is left to the OK listener.
        builder.create().show();
    }
}
