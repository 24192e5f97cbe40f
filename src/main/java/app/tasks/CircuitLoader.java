/*
 * Runnable that runs once a circuit file is in the activity's map of loaded files. It rebuilds the
 * selection from the activity's stored labels. In merge mode it swaps each selected part for a
 * clone whose key property is set to the file name. It then refreshes the circuit, restarts the
 * simulation with a ReloadDocumentTask and redraws the circuit view.
 */
package app.tasks;

import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.ElementInterface;
import app.circuit.view.ParameterRow;
import circuit.element.ElementProperty;
import sim.state.CircuitState;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public final class CircuitLoader implements Runnable {
  public final String circuitName;
  public final boolean mergeMode;
  public final FullscreenActivity activity;

  @Override
  public final void run() {
    FullscreenActivity activity = this.activity;
    String circuitName = this.circuitName;
    boolean mergeMode = this.mergeMode;
    // The key is upper-cased with the English locale, so "amp.cir" and "AMP.CIR" find the same
    // entry; a missing entry throws AssertionError.
    CircuitState state = activity.loadedFiles.get(circuitName.toUpperCase(Locale.ENGLISH));
    if (state == null) throw new AssertionError();
Map<String, AbstractSimulatedPart> instances=state.instances;
    // Labels are resolved against the current circuit, and those with no matching part are
    // dropped, so the selection can shrink or end up empty.
    activity.selectedElements = new ArrayList<ElementInterface>();
    for (String label : activity.selectedLabels) {
      ElementInterface element = activity.simulatorService.circuit.findPart(label);
      if (element != null) {
        activity.selectedElements.add(element);
      }
    }
    if (!activity.selectedElements.isEmpty()) {
      ElementProperty keyProperty = null;
      if (instances.size() == 0) {
        SimulatorService.showMessage("No circuit found in file");
      } else {
        // Only the first selected element's properties are searched; if none has the key
        // activity.selectedPropertyKey, keyProperty stays null and is passed on as null.
        for (ElementProperty property : activity.selectedElements.iterator().next().getNode()) {
          if (property.key.equals(activity.selectedPropertyKey)) {
            keyProperty = property;
            break;
          }
        }
        if (mergeMode) {
          for (ElementInterface el : activity.selectedElements) {
            ElementInterface copy = (ElementInterface) el.clone();
            copy.setLabelProperty(keyProperty, state.fileName);
            copy.invalidateShape();
            copy.updateShape();
            // The circuit now holds the clone, while the selection list still refers to the
            // original element.
            activity.simulatorService.circuit.replacePart(el, copy);
          }
          ParameterRow.propagateToCopies(activity.selectedElements, keyProperty);
        }
      }
    }
    if (!activity.selectedElements.isEmpty()) {
      // The selection is rebuilt from labels a second time so it refers to the parts now in the
      // circuit, and the first of them becomes the single selected element.
      activity.selectedElements = new ArrayList<ElementInterface>();
      for (String label : activity.selectedLabels) {
        ElementInterface element = SimulatorService.instance.circuit.findPart(label);
        if (element != null) {
          activity.selectedElements.add(element);
        }
      }
      activity.selectedElement = activity.selectedElements.iterator().next();
    }
    activity.simulatorService.circuit.refreshAll();
    activity.restartSimulation(activity.simulatorService.circuit, null, true, new ReloadDocumentTask(activity));
    activity.circuitView.refreshView();
  }

  public CircuitLoader(FullscreenActivity activity, String circuitName, boolean mergeMode) {
    this.activity = activity;
    this.circuitName = circuitName;
    this.mergeMode = mergeMode;
  }
}
