/*
 * Dialog OK handler that moves the editor to a page the user types as a 1-based number. Valid
 * input clears the selection and sets the matching 0-based page. A number out of range shows a
 * message, and text that is not an integer is silently ignored.
 */
package app.tasks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public class PageNumberListener implements DialogInterface.OnClickListener
{
    public final FullscreenActivity activity;

    public final EditText input;

    public PageNumberListener(FullscreenActivity paramFullscreenActivity, EditText paramEditText)
    {
        activity = paramFullscreenActivity;
        input = paramEditText;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        try
        {
            // The clicked-button argument is overwritten with the parsed page number.
            paramInt = Integer.parseInt(input.getText().toString());
            if ((paramInt >= 1) && (paramInt <= activity.simulatorService.editor.getPageCount()))
            {
                activity.simulatorService.editor.clearSelection();
                // Example: with 5 pages, typing 3 selects page index 2; typing 0 or 6 shows the
                // range message instead.
                activity.simulatorService.editor.setPage(paramInt - 1);
                return;
            }
            Objects.requireNonNull(activity);
            SimulatorService.showMessage("Page number out of range");
            return;
        }
        catch (NumberFormatException e)
        {
        }
    }
}
