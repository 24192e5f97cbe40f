/*
 * Runnable that sets the activity's selection to the given parts and looks the primary part up
 * again by label in the current circuit, so a replaced part resolves to the instance now in the
 * circuit.
 */
package app.tasks;

import app.circuit.parts.ElementInterface;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Collection;

public class ReplaceSelectionTask implements Runnable {

  public final FullscreenActivity activity;
  public final ElementInterface part;
  public final Collection parts;

  @Override
  public void run() {
    activity.updateSelection(parts, SimulatorService.instance.circuit.findPart(part.getLabel()), true);
  }

  public ReplaceSelectionTask(FullscreenActivity activity, Collection parts, ElementInterface part) {
    this.activity = activity;
    this.parts = parts;
    this.part = part;
  }
}
