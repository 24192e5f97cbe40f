/*
 * Dialog button handler that holds every argument of a file save, captured when the dialog was
 * built. On click, it passes them unchanged, along with the stored activity, to saveFile on the
 * create-file dialog's service. The FileContentCallback is handed on to saveFile as well.
 */
package app.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import com.taldavan.circuitsafari.SimulatorService;

public class SaveDialogListener implements DialogInterface.OnClickListener
{
    public final SimulatorService.CreateFileDialog prompt;
    public final Activity activity;
    public final long parentId;
    public final String fileName;
    public final String mimeType;
    public final String localName;
    public final String description;
    public final long fileSize;
    public final FileContentCallback callback;

    public SaveDialogListener(SimulatorService.CreateFileDialog prompt, Activity activity, long parentId, String fileName, String mimeType, String localName, String description, long fileSize, FileContentCallback callback){

        this.prompt = prompt;
        this.activity = activity;
        this.parentId = parentId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.localName = localName;
        this.description = description;
        this.fileSize = fileSize;
        this.callback = callback;
    }

    /**
     * The clicked dialog and the button index are not used, so any button wired to this listener
     * starts the save.
     */
    public void onClick(DialogInterface dialog, int paramInt)
    {
        prompt.service.saveFile(activity, parentId, fileName, mimeType, localName, description, fileSize, callback);
    }
}
