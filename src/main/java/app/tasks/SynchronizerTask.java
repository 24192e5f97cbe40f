package app.tasks;

import com.taldavan.circuitsafari.SynchronizerService;

import java.io.IOException;

/**
 * Runs sync passes on the service's worker thread until no new request arrived during the last pass,
 * then posts the clean-up task to the main thread.
 */

public class SynchronizerTask implements Runnable {

	public final SynchronizerService service;

	public SynchronizerTask(SynchronizerService service) {
		this.service=service;
	}

	@Override
	public void run() {
		service.workerThread.setPriority(Thread.NORM_PRIORITY-1);
		SynchronizerService.ServiceToken oldToken=null;
		// The loop ends only when currentTask still holds the token read at the start of the last
		// pass; compareAndSet then clears it atomically, so a request arriving mid-pass triggers
		// another pass. If currentTask is already null, no pass runs.
		while (   !service.currentTask.compareAndSet(oldToken,null)) {
			oldToken=service.currentTask.get();
			final SynchronizerService.RemoteSyncTask task=service.new RemoteSyncTask();
			try {
				task.userName=service.userName;
				task.loadRootId();
				task.fetchRemoteChanges();
				task.pushLocalFolders();
				task.pushLocalChanges(false);
				task.pushLocalChanges(true);
				task.applyRemoteToLocal();
				task.saveSyncToken();
				service.mainHandler.post(SyncSuccessTask.INSTANCE);
			} catch (final IOException e) {
				service.mainHandler.post(new ReportErrorTask(e));
			} finally {
				// ResetSyncTask is posted after every pass, whether it succeeded or failed.
				service.mainHandler.post(new ResetSyncTask(task));
			}
		}
		service.mainHandler.post(new ClearNotificationsTask(this));
	}

}
