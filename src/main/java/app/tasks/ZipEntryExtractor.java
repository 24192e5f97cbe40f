/*
 * Pulls entries from the job's shared zip stream and hands each to its own ArchiveImportTask
 * thread. pendingCount paces this: the loop stops once one import is pending, so continuing needs
 * another run. When the stream runs out, it is closed and ArchiveExtractSuccess is posted, but
 * only if nothing is pending. An IOException marks the job failed and posts ArchiveFailedReporter
 * under the same condition.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipEntryExtractor implements Runnable {
  public final FullscreenActivity.ZipImportJob state;
  public final String prefix;
  public final long modifiedTime;

  @Override
  public void run() {
    byte[] buffer = new byte[1024];
    try {
      // reads one entry per call while no importer is pending
      while (state.pendingCount < 1) {
        ZipEntry entry = state.zipStream.getNextEntry();
        state.currentEntry = entry;
        if (entry == null) {
          break;
        }
        String name = entry.getName();
        boolean isXml = name.toUpperCase(Locale.ENGLISH).endsWith(".XML");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zipOut = null;
        if (isXml) {
          // XML entries are re-packed as a single-entry archive
          zipOut = new ZipOutputStream(bytes);
          zipOut.putNextEntry(new ZipEntry("root.xml"));
        }
        while (true) {
          int read = state.zipStream.read(buffer);
          if (read == -1) {
            break;
          }
          (isXml ? zipOut : bytes).write(buffer, 0, read);
        }
        if (isXml) {
          // Closing the zip writer finishes the root.xml entry and the archive, so the buffered
          // bytes are complete.
          zipOut.close();
        }
        bytes.close();
        ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
        // The count rises before the thread starts, so the loop ends here. A pendingCount of 0
        // becomes 1 and the while test fails.
        state.pendingCount++;
        new Thread(new ArchiveImportTask(state, name, isXml, prefix, input, modifiedTime, bytes)).start();
      }
      if (state.currentEntry == null) {
        state.zipStream.close();
        if (state.pendingCount == 0) {
          state.activity.runOnUiThread(new ArchiveExtractSuccess(state));
        }
      }
    } catch (IOException e) {
      state.failed = true;
      if (state.pendingCount == 0) {
        state.activity.runOnUiThread(new ArchiveFailedReporter(state, e));
      }
    }
  }

  public ZipEntryExtractor(FullscreenActivity.ZipImportJob state, String prefix, long modifiedTime) {
    this.state = state;
    this.prefix = prefix;
    this.modifiedTime = modifiedTime;
  }
}
