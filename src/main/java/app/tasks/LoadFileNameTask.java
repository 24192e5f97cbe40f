/*
 * I/O task that finds the title for the Drive picker's current folder, stores it as
 * destinationName and posts a DirectoryLoadTask with the given callback to the UI thread. For the
 * root folder, the title is the account's user name, or "No Account Selected" when that name is
 * empty. For any other folder, it is the name column of the FileMetadata row whose id equals the
 * folder id.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.PreconditionUtils;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

public final class LoadFileNameTask implements SimulatorService.IoTask {
    public final DriveFilePickerActivity activity;
    public final Runnable callback;

    public LoadFileNameTask(DriveFilePickerActivity driveFilePickerActivity, Runnable runnable) {
        this.activity = driveFilePickerActivity;
        this.callback = runnable;
    }

    public final void run() {
        String str2;
        DriveFilePickerActivity activity = this.activity;
        Runnable runnable = this.callback;
        SQLiteDatabase database = activity.service.writableDatabase();
        if (activity.folderId == activity.service.rootFileId) {
            str2 = activity.service.userName;
            if (str2.equals("")) {
                str2 = "No Account Selected";
            }
        } else {
            // The query returns at most 1 row; the folder id is joined into the selection text,
            // e.g. "id = 42".
            Cursor query = database.query("FileMetadata", new String[] {"name"}, PaintUtil.newBuilder("id = ").append(activity.folderId).toString(), null, null, null, null, "1");
            try {
                // A row must exist: checkTrue is given whether moveToNext found one before the
                // name column is read.
                PreconditionUtils.checkTrue(query.moveToNext());
                str2 = query.getString(query.getColumnIndex("name"));
            } finally {
                // The cursor is closed even when the check or the read throws.
                query.close();
            }
        }
        // The title is set before the UI-thread task is queued.
        activity.destinationName = str2;
        activity.runOnUiThread(new DirectoryLoadTask(activity, runnable));
    }
}
