/*
 * A Runnable that, when run, joins the message and the exception's message with a colon and passes
 * that text, along with the exception, to SimulatorService.showError.
 */
package sim.state;

import app.expr.ParseException;

import com.taldavan.circuitsafari.SimulatorService;

public final class ErrorReporter implements Runnable {
   public final String message;
   public final ParseException exception;
   @Override
   public final void run() {
      String str = this.message + ": " + this.exception.getMessage();
      ParseException parseException = this.exception;
      SimulatorService instance = SimulatorService.instance;
      SimulatorService.showError(str, parseException);
   }
   public ErrorReporter(String string, ParseException parseException) {
      this.message = string;
      this.exception = parseException;
   }
}
