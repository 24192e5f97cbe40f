/*
 * Saves content under a given name into a folder of the local file-metadata database. It first
 * looks for a non-folder entry of the same name in the parent, compared without regard to case. If
 * one is found, it posts an OverwriteDialogTask to the service handler so the user can decide.
 * Otherwise it writes the content to a new file under the drive_cache directory, inserts a
 * metadata row for it, closes the database helper and posts a SaveAndNotifyTask. In both cases the
 * follow-up is posted to the handler, not run inside run().
 */
package app.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import app.db.schema.FileMetadataTable;
import app.util.ArrayUtils;

public final class DriveFileUploadTask implements SimulatorService.IoTask {
    public final Activity activity;
    public final FileContentCallback content;
    public final SQLiteDatabase database;
    public final String description;
    public final String fileName;
    public final SimulatorService.DriveSaveListener listener;
    public final String md5;
    public final String mimeType;
    public final long parentId;

    @Override
    public final void run() throws IOException {
        // The name is matched against upperCaseName with the file name uppercased in
        // Locale.ENGLISH, so "a.txt" and "A.TXT" collide. Folders and rows with status 'T' are
        // excluded, and the newest match by modifiedTime is the only row returned.
        Cursor cursor = this.database.query("FileMetadata", new String[]{"id", "name"},
                "parent = " + this.parentId
                + " and upperCaseName = ? and mimeType != 'application/vnd.google-apps.folder' and status != 'T'",
                new String[]{this.fileName.toUpperCase(Locale.ENGLISH)}, null, null, "modifiedTime DESC", "1");
        if (cursor.moveToNext()) {
            // A file with this name already exists: ask before overwriting it
            long existingId = cursor.getLong(cursor.getColumnIndex("id"));
            String existingName = cursor.getString(cursor.getColumnIndex("name"));
            // The cursor is closed on both branches before any more work is done.
            cursor.close();
            SimulatorService service = this.listener.service;
            // The existing entry's name and id are passed together with this upload's parent,
            // name, mime type, md5, description and content, in that constructor order.
            OverwriteDialogTask task = new OverwriteDialogTask(this.listener, this.activity, existingName, this.parentId, this.fileName, this.mimeType, this.md5, this.description, existingId, this.content);
            service.handler.post(task);
        } else {
            cursor.close();
            // The locally generated id names the metadata row and also locates the cache file
            // through getLocalFile.
            long newId = FileMetadataTable.nextLocalFileId();
            File cacheDir = new File(this.listener.service.getFilesDir() + "/drive_cache");
            if (!cacheDir.exists()) {
                // The mkdir result is checked through ArrayUtils.assertTrue only when the
                // directory is missing.
                ArrayUtils.assertTrue(cacheDir.mkdir());
            }
            OutputStream stream = new FileOutputStream(this.listener.service.getLocalFile(newId));
            // The finally block closes the file even if writeContent throws, and the IOException
            // then leaves run() before any metadata row is inserted.
            try {
                this.content.writeContent(stream);
            } finally {
                stream.close();
            }
            // The row records the current time in epoch milliseconds and status "M".
            FileMetadataTable.insertFileMetadata(this.database, this.fileName, newId, null, this.parentId, this.md5, this.description, Calendar.getInstance().getTime().getTime(), "", "M");
            // The helper is closed only after the insert and before the notification task is
            // posted.
            this.listener.service.databaseHelper.close();
            SimulatorService service = this.listener.service;
            SaveAndNotifyTask task = new SaveAndNotifyTask(this.content, this.fileName, newId);
            service.handler.post(task);
        }
    }

    public DriveFileUploadTask(SimulatorService.DriveSaveListener listener, SQLiteDatabase sQLiteDatabase, long j, String str, Activity activity, String str2, String str3, String str4, FileContentCallback fileContentCallback) {
        this.listener = listener;
        this.database = sQLiteDatabase;
        this.parentId = j;
        this.fileName = str;
        this.activity = activity;
        this.mimeType = str2;
        this.md5 = str3;
        this.description = str4;
        this.content = fileContentCallback;
    }
}
