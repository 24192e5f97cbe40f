/*
 * Connects a dialog button to EditTextFileActivity.loadDocument, using the activity given at
 * construction.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.EditTextFileActivity;

/**
 * Closes the dialog and loads the document into the editor.
 */
public class EditorLoadClickListener implements DialogInterface.OnClickListener {
  public final EditTextFileActivity activity;

  public EditorLoadClickListener(final EditTextFileActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(final DialogInterface dialog, int id) {
    // Cancelling first means the dialog is already dismissed when loadDocument starts, all within
    // the same click call.
    dialog.cancel();
    final EditTextFileActivity parent = activity;
    parent.loadDocument();
  }
}
