/*
 * A dialog click listener that does nothing, so a button given it only gets the dialog's own
 * dismissal; the activity argument is not kept.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    public NoOpDialogListener(FullscreenActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
