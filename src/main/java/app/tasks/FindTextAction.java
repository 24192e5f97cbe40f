/*
 * Toolbar item that, when selected, opens a dialog asking for text to search for. OK hands the
 * dialog's EditText to a FindNextListener for the editor, and Cancel goes to a
 * CancelDialogListener.
 */
package app.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.List;
import java.util.Objects;

public class FindTextAction extends FullscreenActivity.ToolbarItem {
    public final EditTextFileActivity editor;

    @Override
    public void onSelected() {
        super.onSelected();
        EditTextFileActivity editTextFileActivity = this.editor;
        List<String> textEntries = EditTextFileActivity.textMimeTypes;
        // Throws NullPointerException before any dialog is built if the editor reference is null.
        Objects.requireNonNull(editTextFileActivity);
        AlertDialog.Builder builder = new AlertDialog.Builder(editTextFileActivity);
        EditText editText = new EditText(editTextFileActivity);
        editText.setSingleLine();
        // 1 is InputType.TYPE_CLASS_TEXT: plain text with no variation flags.
        editText.setInputType(1);
        // The field starts out holding the editor's cachedContents rather than being empty.
        editText.setText(editTextFileActivity.cachedContents);
        builder.setMessage("Enter text to search for").setView(editText).setPositiveButton("OK", new FindNextListener(editTextFileActivity, editText)).setNegativeButton("Cancel", new CancelDialogListener(editTextFileActivity));
        builder.create().show();
    }

    public FindTextAction(EditTextFileActivity editTextFileActivity, Activity activity, int i, String str) {
        super(activity, i, str);
        this.editor = editTextFileActivity;
    }
}
