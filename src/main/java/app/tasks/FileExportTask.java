/*
 * Copies the local copy of the first selected file into the output stream opened for the
 * activity's file URI, then reports success using the given name. As an IoTask it lets an
 * IOException reach its caller.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileExportTask implements SimulatorService.IoTask {
  public final DriveFilePickerActivity activity;
  public final String fileName;

  @Override
  public void run() throws IOException {
    OutputStream out = activity.getContentResolver().openOutputStream(activity.fileUri);
    SQLiteDatabase db = activity.service.readableDatabase();
    DriveFilePickerActivity.DriveFileItem file =
        activity.selectedFiles.iterator().next();
    File src = activity.service.getLocalFile(file.id);
    try {
      TextUtil.copyStreamFully(new FileInputStream(src), out);
    } finally {
      // The database is closed even when the copy throws.
      db.close();
    }
    SimulatorService.showMessage(fileName + " written successfully");
  }

  public FileExportTask(DriveFilePickerActivity activity, String fileName) {
    this.activity = activity;
    this.fileName = fileName;
  }
}
