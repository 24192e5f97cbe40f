package app.tasks;

import android.text.Editable;
import android.text.TextWatcher;

import com.taldavan.circuitsafari.EditTextFileActivity;

/**
 * Saves the text editor's buffer file after each change, so that an edit survives a restart.
 */
public class EditorTextWatcher implements TextWatcher {
    public final EditTextFileActivity activity;

    public EditorTextWatcher(EditTextFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.saveContentsInBackground();
    }
}
