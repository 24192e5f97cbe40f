/*
 * Starts extraction of one zip entry on a new thread, unless the import job has been cancelled.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ExtractStartTask implements Runnable {
  public final FullscreenActivity.ZipImportJob owner;

  public final long delay;

  public final String name;

  public ExtractStartTask(final FullscreenActivity.ZipImportJob owner,
      final long delay, final String name) {
    this.owner = owner;
    this.delay = delay;
    this.name = name;
  }

  @Override
  public final void run() {
    final FullscreenActivity.ZipImportJob owner = this.owner;
    final long delay = this.delay;
    final String name = this.name;

    // A cancelled job starts no thread, so the chain of entry extractions stops here without
    // touching the progress dialog.
    if (!owner.cancelled) {
      final Thread nextExtract = new Thread(
          new ZipEntryExtractor(owner, name, delay)
      );
      nextExtract.start();
    }
  }
}
