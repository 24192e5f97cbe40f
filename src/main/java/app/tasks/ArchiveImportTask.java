/*
 * Imports one extracted archive entry into local storage and posts a progress runnable to the UI
 * thread. It derives the stored name and MIME type from the entry name, copies the entry bytes
 * into a new local file keyed by a fresh id, and records a metadata row under that same id. An
 * IOException marks the shared import job as failed instead.
 */
package app.tasks;

import app.db.schema.FileMetadataTable;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public final class ArchiveImportTask implements Runnable {
    public final FullscreenActivity.ZipImportJob task;
    public final String name;
    public final boolean isArchive;
    public final String rootName;
    /**
     * The entry's bytes, copied as they are into the new local file.
     */
    public final ByteArrayInputStream data;
    /**
     * Stored in the metadata row and passed on to the progress runnable.
     */
    public final long size;
    /**
     * The frame text is read from these bytes for archive entries only; plain files record an
     * empty string.
     */
    public final ByteArrayOutputStream buffer;

    @Override // java.lang.Runnable
    public final void run() {
        FullscreenActivity.ZipImportJob zipImportJob = this.task;
        String name = this.name;
        boolean isArchive = this.isArchive;
        String rootName = this.rootName;
        ByteArrayInputStream data = this.data;
        long size = this.size;
        ByteArrayOutputStream buffer = this.buffer;
        Objects.requireNonNull(zipImportJob);
        try {
            // entries under subcircuits/ are stored by their bare name
            String fileName;
            if (name.toLowerCase(Locale.ENGLISH).startsWith("subcircuits/")) {
                // 12 is the length of "subcircuits/", so "subcircuits/and.xml" becomes "and.xml".
                // The check lower-cases first, so "SubCircuits/" is stripped too.
                fileName = name.substring(12);
            } else {
                fileName = name;
            }
            if (isArchive) {
                // Only an entry named exactly "root.xml" in any case takes the archive's root
                // name; "subcircuits/root.xml" does not match. Either branch ends in ".lcs".
                fileName = (name.toLowerCase(Locale.ENGLISH).equals("root.xml") ? rootName : TextUtil.stripExtension(fileName)) + ".lcs";
            }
            // Plain entries take their MIME type from the full original name, not from the
            // stripped one.
            String mimeTypeOf = isArchive ? "application/vnd.taldavan.circuit+zip" : TextUtil.mimeTypeOf(name);
            // The id is taken first so that the file path and the metadata row both use it.
            long nextLocalFileId = FileMetadataTable.nextLocalFileId();
            FileOutputStream fileOutputStream = new FileOutputStream(zipImportJob.activity.simulatorService.getLocalFile(nextLocalFileId));
            TextUtil.copyStream(data, fileOutputStream);
            fileOutputStream.close();
            // The row has no drive id, the current time in milliseconds, and status "M", which
            // FileMetadataRenamer also writes.
            FileMetadataTable.insertFileMetadata(zipImportJob.activity.simulatorService.writableDatabase(), fileName, nextLocalFileId, null, size, mimeTypeOf, isArchive ? SimulatorService.readFrameText(new ByteArrayInputStream(buffer.toByteArray())) : "", Calendar.getInstance().getTime().getTime(), "", "M");
            // The helper is closed only after the insert, and before the UI is told about the new
            // file.
            zipImportJob.activity.simulatorService.databaseHelper.close();
            zipImportJob.activity.runOnUiThread(new ExtractProgressTask(zipImportJob, fileName, size, rootName));
        } catch (IOException e) {
            // Only the first failure of a job gets past this check; later failing entries of the
            // same job skip the block. For example, with a count of 3, that first failure leaves 2
            // and posts nothing.
            if (!zipImportJob.failed) {
                zipImportJob.failed = true;
                if (--zipImportJob.pendingCount == 0) {
                    // The failure notice goes out only when this decrement brings the job's count
                    // to zero.
                    zipImportJob.activity.runOnUiThread(new ExtractFailureTask(zipImportJob, e));
                }
            }
        }
    }

    public ArchiveImportTask(FullscreenActivity.ZipImportJob zipImportJob, String name, boolean isArchive, String rootName, ByteArrayInputStream data, long size, ByteArrayOutputStream buffer) {
        this.task = zipImportJob;
        this.name = name;
        this.isArchive = isArchive;
        this.rootName = rootName;
        this.data = data;
        this.size = size;
        this.buffer = buffer;
    }
}
