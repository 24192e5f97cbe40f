/*
 * Renames one file in the FileMetadata table. It sets the new name, an upper-case copy, the
 * current time and status "M" on the row with the item's id, closes the database helper, and posts
 * a folder refresh to the UI thread.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Date;
import java.util.Locale;

public final class FileMetadataRenamer implements SimulatorService.IoTask {
    public final RenameClickListener handler;
    public final String newName;
    public final DriveFilePickerActivity.DriveFileItem item;

    @Override
    public final void run() {
        RenameClickListener handler = this.handler;
        String newName = this.newName;
        DriveFilePickerActivity.DriveFileItem item = this.item;
        SQLiteDatabase database = handler.activity.service.writableDatabase();
        ContentValues contentValues = new ContentValues();
        // Locale.ENGLISH keeps the upper-casing the same whatever the device locale is.
        contentValues.put("upperCaseName", newName.toUpperCase(Locale.ENGLISH));
        contentValues.put("name", newName);
        contentValues.put("modifiedTime", Long.valueOf(new Date().getTime()));
        contentValues.put("status", "M");
        // Requires that at least one row matched the item's id; an unknown id makes this check
        // fail.
        TextUtil.check(database.update("FileMetadata", contentValues, "id = " + item.id, null) > 0);
        handler.activity.service.databaseHelper.close();
        // The refresh is posted only after the helper is closed.
        handler.activity.runOnUiThread(new DriveFileRefresher(handler));
    }

    public FileMetadataRenamer(RenameClickListener handler, String newName, DriveFilePickerActivity.DriveFileItem item) {
        this.handler = handler;
        this.newName = newName;
        this.item = item;
    }
}
