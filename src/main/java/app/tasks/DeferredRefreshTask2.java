package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * Flushes pending work of the activity, if there is any.
 */
public class DeferredRefreshTask2 implements Runnable {
    public final FullscreenActivity activity;

    public DeferredRefreshTask2(FullscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A zero pending count leaves the activity untouched; only a nonzero count triggers a
        // flush.
        if(activity.pendingCount != 0) {
            activity.flushPending();
        }
    }
}
