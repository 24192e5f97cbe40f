/*
 * Runnable that resumes the simulation after a user pause unless the simulator service has shut
 * down.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class ResumeCheckTask implements Runnable {
    public final FullscreenActivity activity;

    public ResumeCheckTask(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    @Override
    public void run() {
        FullscreenActivity fullscreenActivity = this.activity;
        SimulatorService simulatorService = fullscreenActivity.simulatorService;
        if (!simulatorService.shutdown) {
            // The flag is cleared before updateRunState so that the update sees the unpaused
            // state; after shutdown neither step happens.
            simulatorService.userPaused = false;
            fullscreenActivity.updateRunState();
        }
    }
}
