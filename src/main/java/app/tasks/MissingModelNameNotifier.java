/*
 * Shared stateless runnable that shows a message about a .subckt statement lacking a model name.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

public final class MissingModelNameNotifier implements Runnable {
  public static final MissingModelNameNotifier INSTANCE = new MissingModelNameNotifier();

  @Override
  public void run() {
    SimulatorService.showMessage("Model name not found in .subckt statement");
  }
}
