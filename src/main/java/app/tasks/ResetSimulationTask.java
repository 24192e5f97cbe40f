/*
 * Calls resetStacks on the editor of the simulator service reached through the menu handler's
 * activity, and does nothing else.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;

public final class ResetSimulationTask implements Runnable {
    public final FullscreenActivity.MenuHandler menu;

    public ResetSimulationTask(FullscreenActivity.MenuHandler menuHandler) {
        this.menu = menuHandler;
    }

    public final void run() {
        this.menu.activity.simulatorService.editor.resetStacks();
    }
}
