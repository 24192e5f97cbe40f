/*
 * Sets a progress dialog's message to the given prefix, one space and the Drive file item's name.
 * For example, prefix "Copying" and name "a.txt" give "Copying a.txt".
 */
package app.tasks;

import java.text.SimpleDateFormat;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

public final class AppendStatusTask implements Runnable {
    public final ProgressDialogHelper progress;
    public final String prefix;
    public final DriveFilePickerActivity.DriveFileItem entry;

    public AppendStatusTask(ProgressDialogHelper progressDialogHelper, String str, DriveFilePickerActivity.DriveFileItem driveFileItem) {
        this.progress = progressDialogHelper;
        this.prefix = str;
        this.entry = driveFileItem;
    }

    public final void run() {
        ProgressDialogHelper helper = this.progress;
        String prefix = this.prefix;
        DriveFilePickerActivity.DriveFileItem driveFileItem = this.entry;
        SimpleDateFormat simpleDateFormat = DriveFilePickerActivity.dateFormat;
        helper.setMessage(PaintUtil.newBuilderWith(prefix, " ").append(driveFileItem.name).toString());
    }
}
