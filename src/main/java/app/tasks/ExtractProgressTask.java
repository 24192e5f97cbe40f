/*
 * Step of a zip import that runs after an entry is handled. It decrements the job's pending count.
 * If work remains, it advances the progress bar and, unless the job is cancelled, starts a
 * ZipEntryExtractor thread with this task's path and size. Otherwise it dismisses the dialog and
 * reports success.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public final class ExtractProgressTask implements Runnable {
  public final FullscreenActivity.ZipImportJob owner;

  public final String name;

  public final long size;

  public final String path;

  public ExtractProgressTask(final FullscreenActivity.ZipImportJob owner,
      final String name, final long size, final String path) {
    this.owner = owner;
    this.name = name;
    this.size = size;
    this.path = path;
  }

  @Override
  public final void run() {
    final FullscreenActivity.ZipImportJob owner = this.owner;
    final long size = this.size;
    final String path = this.path;

    // The decrement happens on every call, before the test. Example: pendingCount 3 becomes 2, so
    // the job continues. At 1 it becomes 0, and with no currentEntry the import finishes.
    if (--owner.pendingCount != 0 || owner.currentEntry != null) {
      owner.progress.setProgress(++owner.index);
      if (!owner.cancelled) {
        final Thread nextExtract =
            new Thread(new ZipEntryExtractor(owner, path, size));
        nextExtract.start();
      }
    } else {
      owner.progress.dismiss();
      SimulatorService.showMessage("Archive successfully extracted");
    }
  }
}
