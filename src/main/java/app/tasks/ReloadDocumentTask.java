/*
 * Reapplies the activity's current selection by passing its selected elements and selected element
 * back to updateSelection, with the flag set to true.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ReloadDocumentTask implements Runnable {
    public final FullscreenActivity activity;

    public ReloadDocumentTask(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    public final void run() {
        FullscreenActivity activity = this.activity;
        activity.updateSelection(activity.selectedElements, activity.selectedElement, true);
    }
}
