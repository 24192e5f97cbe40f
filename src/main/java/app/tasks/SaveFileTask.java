/*
 * Saves a document for an existing file id: the callback writes the content to the service's local
 * file, then the FileMetadata row is updated. The row gets the name, an uppercased copy of the
 * name, the MIME type, the description, the current time in milliseconds and status "M". The
 * service's database helper is then closed, and SaveSuccessTask is posted to the service handler.
 * A write failure skips the metadata update and the success post.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.util.ArrayUtils;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

public final class SaveFileTask implements SimulatorService.IoTask {
    public final SimulatorService service;
    public final long fileId;
    public final String description;
    public final String name;
    public final FileContentCallback writer;
    public final String mimeType;
    public final SQLiteDatabase database;

    @Override
    public final void run() throws IOException {
        // The file for fileId is created or overwritten, and the stream is closed in the finally
        // block even when writeContent throws.
        OutputStream outputStream = new FileOutputStream(this.service.getLocalFile(this.fileId));
        try {
            this.writer.writeContent(outputStream);
        } finally {
            outputStream.close();
        }
        ContentValues values = new ContentValues();
        values.put("upperCaseName", this.name.toUpperCase(Locale.ENGLISH));
        values.put("name", this.name);
        values.put("mimeType", this.mimeType);
        values.put("description", this.description);
        values.put("modifiedTime", Long.valueOf(Calendar.getInstance().getTime().getTime()));
        values.put("status", "M");
        // The update matches by id, so a missing row yields 0 and fails the assertion.
        int rows = this.database.update("FileMetadata", values, "id = " + this.fileId, null);
        ArrayUtils.assertTrue(rows > 0);
        this.service.databaseHelper.close();
        SaveSuccessTask successTask = new SaveSuccessTask(this.writer, this.name, this.fileId);
        this.service.handler.post(successTask);
    }

    public SaveFileTask(SimulatorService service, long fileId, String name, FileContentCallback writer, String mimeType, String description, SQLiteDatabase database) {
        this.service = service;
        this.fileId = fileId;
        this.name = name;
        this.writer = writer;
        this.mimeType = mimeType;
        this.description = description;
        this.database = database;
    }
}
