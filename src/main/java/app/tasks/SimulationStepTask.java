/*
 * Runnable that advances the current run at the service's simulation time, appends that time as a
 * sweep point and pads measurement series with NaN to the sweep count. Evaluation and
 * out-of-memory errors go to showError.
 */
package app.tasks;

import app.expr.EvalException;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.List;
import java.util.Map;

public final class SimulationStepTask implements Runnable {
    public final SimulatorService.SimulationLoop job;

    public SimulationStepTask(SimulatorService.SimulationLoop simulationLoop) {
        this.job = simulationLoop;
    }

    @Override
    public final void run() {
        try {
            // makes the checked catch below legal
            if (false) {
                throw (EvalException) null;
            }
            SimulatorService service = this.job.service;
            service.currentRun.run2(service.simulationTime, service.measurementValues);
            service.sweepValues.add(Double.valueOf(service.simulationTime));
            // pad every measurement series with NaN until it matches the number of time points
            for (Map.Entry<String, List<Object>> entry : this.job.service.measurementValues.entrySet()) {
                while (this.job.service.sweepValues.size() != entry.getValue().size()) {
                    // Inserts before the last entry so the newest value stays at the end, e.g. a
                    // 9-entry series with 10 sweep points gets NaN at index 8.
                    entry.getValue().add(entry.getValue().size() - 1, Double.valueOf(Double.NaN));
                }
            }
        } catch (EvalException e) {
            SimulatorService.showError("", e);
        } catch (OutOfMemoryError e) {
            SimulatorService.showError("Out of memory - please reduce the oscilloscope buffer size", e);
        }
        // Set after the try, so it is reached on success and after either reported error.
        this.job.service.playbackState = SimulatorService.PlaybackState.MEASUREMENTS_DUMPED;
    }
}
