/*
 * Holds one fixed FullscreenActivity reference and has no behavior of its own.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class FullscreenHolder {
    public final FullscreenActivity activity;

    public FullscreenHolder(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }
}
