/*
 * I/O task that writes the activity's selected files into a zip at the activity's chosen URI,
 * reading them through a writable database, and then shows a success message with the given name.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public final class ZipSaveTask implements SimulatorService.IoTask {
  public final String fileName;
  public final DriveFilePickerActivity activity;

  @Override
  public final void run() throws IOException {
    DriveFilePickerActivity activity = this.activity;
    String fileName = this.fileName;
    {
      OutputStream os = activity.getContentResolver().openOutputStream(activity.fileUri);
      ZipOutputStream zos = new ZipOutputStream(os);
      SQLiteDatabase db = activity.service.writableDatabase();
      // The finally block closes the zip stream, which also closes the output stream it wraps, and
      // the database even when zipping throws; the exception then propagates and no success
      // message is shown.
      try {
        activity.zipFiles(db, zos, "", activity.selectedFiles);
      } finally {
        zos.close();
        db.close();
      }
    }
    SimulatorService.showMessage(fileName + " written successfully");
  }

  public ZipSaveTask(DriveFilePickerActivity activity, String fileName) {
    this.activity = activity;
    this.fileName = fileName;
  }
}
