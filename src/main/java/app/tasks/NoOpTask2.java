/*
 * Shared singleton Runnable whose run method does nothing at all.
 */
package app.tasks;

public final class NoOpTask2 implements Runnable {
    public static final app.tasks.NoOpTask2 INSTANCE =
        new app.tasks.NoOpTask2();

    public final void run() {
    }
}
