/*
 * Runnable whose run does nothing; its constructor ignores the activity and stores nothing.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * Intentionally empty runnable.
 */
public class EmptyRunnable implements Runnable {

    public EmptyRunnable(FullscreenActivity activity){}

    @Override
    public void run() {

    }
}
