/*
 * Re-lists the folder in the rename handler's activity and passes the shared no-op runnable as the
 * refresh callback.
 */
package app.tasks;

public final class DriveFileRefresher implements Runnable {
    public final RenameClickListener handler;

    @Override // java.lang.Runnable
    public final void run() {
        this.handler.activity.refreshFolder(NoOpRefreshCallback.INSTANCE);
    }

    public DriveFileRefresher(RenameClickListener handler) {
        this.handler = handler;
    }
}
