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
            SimulatorService service = this.job.this$0;
            service.recorder.record(service.simulation.time, service.measurements);
            service.timePoints.add(Double.valueOf(service.simulation.time));
            // pad every measurement series with NaN until it matches the number of time points
            for (Map.Entry<String, List<Object>> entry : this.job.this$0.measurements.entrySet()) {
                while (this.job.this$0.timePoints.size() != entry.getValue().size()) {
                    // Inserting before the last entry keeps the newest sample last. For example, a
                    // series [a, b] with 3 time points becomes [a, NaN, b].
                    entry.getValue().add(entry.getValue().size() - 1, Double.valueOf(Double.NaN));
                }
            }
        } catch (EvalException e) {
            SimulatorService.reportError("", e);
        } catch (OutOfMemoryError e) {
            SimulatorService.reportError("Out of memory - please reduce the oscilloscope buffer size", e);
        }
        // Set on every path, including after an error or out-of-memory report, so the state never
        // stays pending.
        this.job.this$0.measurementState = SimulatorService.MeasurementState.MEASUREMENTS_DUMPED;
    }
}
