/*
 * Starts a zip import into a new folder. It inserts a folder row under the current folder, reads
 * the whole archive from zipUri into memory, and counts its entries. It then reopens the bytes and
 * posts ExtractStartTask with the new folder's ID and name. An IOException posts ExtractErrorTask
 * instead.
 */
package app.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.taldavan.circuitsafari.FullscreenActivity;

import app.db.schema.FileMetadataTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipInputStream;

public final class ZipFolderImportTask implements Runnable {
  public final FullscreenActivity.ZipImportJob importState;
  public final String folderName;
  public final Uri zipUri;

  @Override
  public void run() {
    try {
      SQLiteDatabase database = importState.activity.simulatorService.writableDatabase();
      long folderId = FileMetadataTable.nextLocalFileId();
      FileMetadataTable.insertFileMetadata(database, folderName, folderId, null,
          importState.activity.getCurrentFolderId(), "application/vnd.google-apps.folder", "",
          Calendar.getInstance().getTime().getTime(), "", "M");
      // The helper is closed right after the folder row is written, before the archive is read.
      importState.activity.simulatorService.databaseHelper.close();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      TextUtil.copyStream(importState.activity.getContentResolver().openInputStream(zipUri), buffer);
      // Holding the bytes lets both passes start from the beginning of the archive.
      byte[] zipBytes = buffer.toByteArray();
      // first pass only counts the entries for the progress display
      importState.zipStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
      while (importState.zipStream.getNextEntry() != null) {
        // Each entry posts one update, and each update raises the progress maximum by one.
        importState.activity.runOnUiThread(new ZipImportProgressUpdater(importState));
      }
      importState.zipStream.close();
      // This second stream stays open on the job for the extraction that follows.
      importState.zipStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
      importState.activity.runOnUiThread(new ExtractStartTask(importState, folderId, folderName));
    } catch (IOException e) {
      importState.activity.runOnUiThread(new ExtractErrorTask(importState, e));
    }
  }

  public ZipFolderImportTask(FullscreenActivity.ZipImportJob importState, String folderName, Uri zipUri) {
    this.importState = importState;
    this.folderName = folderName;
    this.zipUri = zipUri;
  }
}
