/*
 * Wraps an EvalException in a Runnable whose run method passes it to SimulatorService.showError
 * with an empty string as the first argument.
 */
package app.expr;

import com.taldavan.circuitsafari.SimulatorService;

public final class ErrorReporter implements Runnable {
    public final EvalException e;

    @Override
    public final void run() {
        SimulatorService.showError("", e);
    }

    public ErrorReporter(EvalException e) {
        this.e = e;
    }
}
