/*
 * Runnable that calls activity.swapCircuit with the stored options and flags, then reports back
 * through the simulator service's handler. The posted follow-up clears the activity's running
 * flag, dismisses the progress dialog and hands the set of changes to the callback.
 */
package app.tasks;

import app.circuit.editor.CircuitState;
import circuit.element.Part;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Set;

public class CircuitSwapTask implements Runnable {
    public final FullscreenActivity activity;
    public final CircuitState circuit;
    public final Part options;
    public final boolean first;
    public final boolean flag;
    public final ProgressDialogHelper progress;
    public final FullscreenActivity.SwapCallback callback;

    public CircuitSwapTask(FullscreenActivity activity, CircuitState circuit,
                    Part options, boolean first, boolean flag,
        ProgressDialogHelper progress, FullscreenActivity.SwapCallback callback) {
        this.activity = activity;
        this.circuit = circuit;
        this.options = options;
        this.first = first;
        this.flag = flag;
        this.progress = progress;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The second argument is passed as null, and the returned set is captured for the posted
        // runnable.
        final Set changed =
            activity.swapCircuit(circuit, null, options, first, flag);
        final SimulatorService simulatorService = activity.simulatorService;
        // The clean-up runs on the handler's thread, after anything posted earlier. Because
        // running is reset before the callback, the callback already sees the activity as idle.
        simulatorService.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.running = false;
                progress.dismiss();
                callback.onSelected(changed);
            }
        });
    }
}
