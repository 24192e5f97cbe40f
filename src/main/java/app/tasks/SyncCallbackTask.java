/*
 * Runnable that copies the synchronizer's status message, progress and progress total into its
 * progress dialog helper; it does nothing when no helper is set.
 */
package app.tasks;

import com.taldavan.circuitsafari.SynchronizerService;

public final class SyncCallbackTask implements Runnable {
  public final SynchronizerService synchronizer;

  @Override
  public final void run() {
    SynchronizerService synchronizer = this.synchronizer;
    ProgressDialogHelper dialog = synchronizer.accountStore;
    if (dialog != null) {
      dialog.setMessage(synchronizer.statusMessage);
      synchronizer.accountStore.setProgress(synchronizer.progress);
      synchronizer.accountStore.setMax(synchronizer.progressTotal);
    }
  }

  public SyncCallbackTask(SynchronizerService synchronizer) {
    this.synchronizer = synchronizer;
  }
}
