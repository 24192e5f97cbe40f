/*
 * Clears the sync UI state held on the service of a RemoteSyncTask: it dismisses and drops
 * accountStore when one is present, then clears statusMessage.
 */
package app.tasks;

import com.taldavan.circuitsafari.SynchronizerService;

public final class ResetSyncTask implements Runnable {
    public final SynchronizerService.RemoteSyncTask task;

    @Override
    public final void run() {
        SynchronizerService.RemoteSyncTask remoteSyncTask = this.task;
        // The null check turns later runs into a no-op for accountStore, while statusMessage is
        // cleared every time.
        if (remoteSyncTask.service.accountStore != null) {
            remoteSyncTask.service.accountStore.dismiss();
            remoteSyncTask.service.accountStore = null;
        }
        remoteSyncTask.service.statusMessage = null;
    }

    public ResetSyncTask(SynchronizerService.RemoteSyncTask remoteSyncTask) {
        this.task = remoteSyncTask;
    }
}
