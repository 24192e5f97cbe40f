/*
 * Reloads the service's current circuit into the editor when a dialog button is clicked. If
 * loading fails, it shows and logs the error and stops. Otherwise it rechecks whether the circuit
 * changed and then refreshes the editor UI and the circuit view.
 */
package app.tasks;

import android.content.DialogInterface;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.HashMap;
import java.util.Objects;

public class ReloadExampleListener implements DialogInterface.OnClickListener {
    public final FullscreenActivity activity;

    public ReloadExampleListener(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Selection and stacks are reset before the load, so they stay cleared even when the load
        // fails.
        this.activity.editor.clearSelection();
        this.activity.editor.resetStacks();
        try {
            FullscreenActivity fullscreenActivity = this.activity;
            // The empty map is passed fresh on each reload.
            fullscreenActivity.loadCircuit(fullscreenActivity.simulatorService.circuit, new HashMap<>());
        } catch (FullscreenActivity.LoadException e) {
            FullscreenActivity fullscreenActivity = this.activity;
            String message = e.getMessage();
            Objects.requireNonNull(fullscreenActivity);
            SimulatorService.showMessage(message);
            this.activity.simulatorService.logger.error(e.getMessage(), e);
            // A failed load skips every refresh step below.
            return;
        }
        // The change check runs first, and then the UI and the view are updated.
        this.activity.simulatorService.checkCircuitChanged();
        this.activity.editor.updateUi();
        this.activity.circuitView.invalidate();
        this.activity.circuitView.refreshView();
    }
}
