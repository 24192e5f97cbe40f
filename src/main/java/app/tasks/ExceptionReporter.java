/*
 * Runnable that reports an EvalException held for an evaluation task through
 * SimulatorService.showError.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import app.expr.EvalException;

public final class ExceptionReporter implements Runnable {
    /**
     * The owner gives access to the enclosing activity and its simulator service.
     */
    public final FullscreenActivity.EvaluationTask owner;
    public final EvalException exception;

    public ExceptionReporter(FullscreenActivity.EvaluationTask owner, EvalException evalException) {
        this.owner = owner;
        this.exception = evalException;
    }

    @Override
    public final void run() {
        SimulatorService service = this.owner.this$0.simulatorService;
        // The exception supplies both the message text and the throwable.
        SimulatorService.showError(this.exception.getMessage(), this.exception);
    }
}
