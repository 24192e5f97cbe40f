/*
 * Fills the editor on the UI side: the given text goes into the content editor, the activity's
 * current file name into the name view, and then the startup crash flag is cleared.
 */
package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;

public final class EditTextFileShower implements Runnable {
    public final EditTextFileActivity activity;
    public final String text;

    @Override // java.lang.Runnable
    public final void run() {
        EditTextFileActivity editTextFileActivity = this.activity;
        String str = this.text;
        editTextFileActivity.contentEditor.setText(str);
        editTextFileActivity.fileNameView.setText(editTextFileActivity.fileName);
        editTextFileActivity.clearStartupCrashFlag();
    }

    public EditTextFileShower(EditTextFileActivity editTextFileActivity, String str) {
        this.activity = editTextFileActivity;
        this.text = str;
    }
}
