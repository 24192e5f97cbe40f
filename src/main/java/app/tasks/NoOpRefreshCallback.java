/*
 * A shared do-nothing Runnable that DriveFileRefresher passes as its refresh callback.
 */
package app.tasks;

public final class NoOpRefreshCallback implements Runnable {
    public static final NoOpRefreshCallback INSTANCE = new NoOpRefreshCallback();

    @Override // java.lang.Runnable
    public final void run() {
    }
}
