/*
 * Holds an EvalException and, when run, passes it to SimulatorService.showError with an empty
 * first argument. As a Runnable it can be run later on any thread.
 */
package app.expr;

import com.taldavan.circuitsafari.SimulatorService;

public final class ExceptionReporter implements Runnable {
    public final EvalException error;

    public ExceptionReporter(EvalException error) {
        this.error = error;
    }

    @Override
    public final void run() {
        SimulatorService instance = SimulatorService.instance;
        SimulatorService.showError("", error);
    }
}
