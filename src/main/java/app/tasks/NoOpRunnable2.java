/*
 * Runnable with an empty run; its constructor ignores the activity and stores nothing.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * A no-op runnable.
 */
public class NoOpRunnable2 implements Runnable {
    public NoOpRunnable2(FullscreenActivity activity){}

    @Override
    public void run() {
    }
}
