/*
 * Dialog button listener that only cancels the dialog it was clicked in.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;

public class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        dialogInterface.cancel();
    }

    /**
     * The activity argument is accepted but not stored.
     */
    public CancelListener(FullscreenActivity fullscreenActivity) {
    }
}
