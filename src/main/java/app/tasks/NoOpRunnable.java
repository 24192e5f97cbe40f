/*
 * Shared runnable that does nothing, for callers that require some task to run.
 */
package app.tasks;

public final class NoOpRunnable implements Runnable {
  public static final NoOpRunnable INSTANCE = new NoOpRunnable();

  @Override
  public void run() {
  }
}
