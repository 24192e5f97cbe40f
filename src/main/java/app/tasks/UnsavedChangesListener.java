/*
 * When a dialog button is clicked, opens a second dialog warning that unsaved edits will be lost.
 * OK resets the document through the static resetDocument and then reloads it. Cancel closes the
 * warning and reloads the document without resetting it. The document is reloaded on either
 * button.
 */
package app.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taldavan.circuitsafari.EditTextFileActivity;

import java.util.List;

public class UnsavedChangesListener implements DialogInterface.OnClickListener {
    public final EditTextFileActivity activity;

    public UnsavedChangesListener(EditTextFileActivity editTextFileActivity) {
        this.activity = editTextFileActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Not cancelable, so the back key cannot close the warning; one of the two buttons must be
        // pressed, and each reloads the document.
        builder.setMessage("The changes to the document being edited will be lost").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reset comes before loadDocument, so the reload starts from the reset state.
                EditTextFileActivity.resetDocument(UnsavedChangesListener.this.activity);
                UnsavedChangesListener.this.activity.loadDocument();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the warning dialog before reloading, leaving the document state as it
                // was.
                dialog.cancel();
                EditTextFileActivity editTextFileActivity = UnsavedChangesListener.this.activity;
                List<String> list = EditTextFileActivity.textMimeTypes;
                editTextFileActivity.loadDocument();
            }
        });
        builder.create().show();
    }
}
