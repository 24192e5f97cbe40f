/*
 * Find-next handler for a text editor dialog. It stores the typed query on the activity, then
 * selects the next case-insensitive match after the cursor. If there is none, it tries once more
 * from the start of the text before showing "Not found".
 */
package app.tasks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Locale;

public class FindNextListener implements DialogInterface.OnClickListener {
    public final EditTextFileActivity activity;
    public final EditText searchField;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The query is stored in the activity's cachedContents, so it outlives this listener.
        this.activity.cachedContents = this.searchField.getText().toString();
        int selectionStart = this.activity.contentEditor.getSelectionStart();
        String obj = this.activity.contentEditor.getText().toString();
        Locale locale = Locale.ENGLISH;
        // The search starts one past the selection start, so a match that is already selected is
        // skipped. For example, with text "abab", query "ab" and selection at 0, the search from
        // index 1 finds index 2.
        int indexOf = obj.toLowerCase(locale).indexOf(this.activity.cachedContents.toLowerCase(locale), selectionStart + 1);
        if (indexOf != -1) {
            EditText editText = this.activity.contentEditor;
            // The selection runs from the match index to the index plus the query length. Both
            // come from the lowercased text, so they line up with the editor text only when
            // lowercasing keeps its length.
            int length = this.activity.cachedContents.length() + indexOf;
            editText.setSelection(indexOf, length);
        } else {
            // Wrap around and search again from the start
            int indexOf2 = this.activity.contentEditor.getText().toString().toLowerCase(locale).indexOf(this.activity.cachedContents.toLowerCase(locale), 0);
            if (indexOf2 == -1) {
                // When the text contains no match at all, the selection is left as it was and
                // focus is not requested.
                SimulatorService.showMessage("Not found");
                return;
            }
            EditText editText2 = this.activity.contentEditor;
            int length2 = this.activity.cachedContents.length() + indexOf2;
            editText2.setSelection(indexOf2, length2);
        }
        // Focus goes back to the editor so the new selection is visible.
        this.activity.contentEditor.requestFocus();
    }

    public FindNextListener(EditTextFileActivity editTextFileActivity, EditText editText) {
        this.activity = editTextFileActivity;
        this.searchField = editText;
    }
}
