/*
 * Runnable that shows a message saying an S-expression list was expected; run does not use the
 * activity it holds.
 */
package app.tasks;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public final class ExpectedListTask implements Runnable {
  public final FullscreenActivity activity;

  @Override
  public final void run() {
    SimulatorService.showMessage("SExpression list expected");
  }

  public ExpectedListTask(FullscreenActivity activity) {
    this.activity = activity;
  }
}
