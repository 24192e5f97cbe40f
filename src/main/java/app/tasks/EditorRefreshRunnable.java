/*
 * Wraps the activity's loadDocument call so that EditTextFileLoader can post it to the UI thread
 * once its file copy is done.
 */
package app.tasks;

import com.taldavan.circuitsafari.EditTextFileActivity;

public final class EditorRefreshRunnable implements Runnable {
    public final EditTextFileActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.loadDocument();
    }

    public EditorRefreshRunnable(EditTextFileActivity editTextFileActivity) {
        this.activity = editTextFileActivity;
    }
}
