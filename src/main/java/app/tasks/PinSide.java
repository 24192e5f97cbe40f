/*
 * Runnable that reports an EvalException through SimulatorService.showError. It uses the
 * exception's own message as the text and also passes the exception along.
 */
package app.tasks;

import app.expr.EvalException;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public final class PinSide implements Runnable {
  public final FullscreenActivity activity;

  public final EvalException exception;

  public PinSide(final FullscreenActivity activity,
      final EvalException exception) {
    this.activity = activity;
    this.exception = exception;
  }

  @Override
  public final void run() {
    final Exception exception = this.exception;

    // getMessage returns null for an exception built without a message, and that null is passed on
    // as the text.
    SimulatorService.showError(exception.getMessage(), exception);
  }
}
