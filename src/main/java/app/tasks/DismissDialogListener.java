/*
 * Dialog button handler that only cancels the clicked dialog; the activity given to the
 * constructor is ignored.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener
{
    public DismissDialogListener(FullscreenActivity activity){}

    public void onClick(DialogInterface dialog, int paramInt)
    {
        dialog.cancel();
    }
}
