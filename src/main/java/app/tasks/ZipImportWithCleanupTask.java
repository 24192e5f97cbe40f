/*
 * Imports a zip into a new folder without buffering it. After inserting the folder row, it opens
 * the URI twice: once to count entries for progress, once for importEntries. Success posts
 * ArchiveSuccessTask and an IOException posts ReportErrorTask2. Afterwards the database helper is
 * closed and ResetTargetTask is posted in every case.
 */
package app.tasks;

import android.net.Uri;

import com.taldavan.circuitsafari.FullscreenActivity;

import app.db.schema.FileMetadataTable;

import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipInputStream;

public final class ZipImportWithCleanupTask implements Runnable {
  public final FullscreenActivity.CancelTarget importState;
  public final String folderName;
  public final Uri zipUri;

  @Override
  public void run() {
    try {
      importState.database = importState.activity.simulatorService.writableDatabase();
      long folderId = FileMetadataTable.nextLocalFileId();
      FileMetadataTable.insertFileMetadata(importState.database, folderName, folderId, null,
          importState.activity.getCurrentFolderId(), "application/vnd.google-apps.folder", "",
          Calendar.getInstance().getTime().getTime(), "", "M");
      // first pass only counts the entries for the progress display
      importState.zipStream = new ZipInputStream(
          importState.activity.getContentResolver().openInputStream(zipUri));
      try {
        while (importState.zipStream.getNextEntry() != null) {
          importState.activity.runOnUiThread(new CleanupImportProgressUpdater(importState));
        }
      } finally {
        // Each stream closes in its own finally, so a failed count or import still releases it
        // before the outer handlers run.
        importState.zipStream.close();
      }
      // A fresh stream from the URI starts again at the first entry for the real import.
      importState.zipStream = new ZipInputStream(
          importState.activity.getContentResolver().openInputStream(zipUri));
      try {
        importState.importEntries(folderId);
      } finally {
        importState.zipStream.close();
      }
      importState.activity.runOnUiThread(new ArchiveSuccessTask(importState));
    } catch (IOException e) {
      importState.activity.runOnUiThread(new ReportErrorTask2(importState, e));
    } finally {
      // This runs after the success or error task is posted, so ResetTargetTask always follows it.
      importState.activity.simulatorService.databaseHelper.close();
      importState.activity.runOnUiThread(new ResetTargetTask(importState));
    }
  }

  public ZipImportWithCleanupTask(FullscreenActivity.CancelTarget importState, String folderName, Uri zipUri) {
    this.importState = importState;
    this.folderName = folderName;
    this.zipUri = zipUri;
  }
}
