/*
 * Runnable that rebuilds the activity's selectedElements by looking up each label from
 * selectedLabels in the service's circuit, then makes the first match the focused element.
 */
package app.tasks;

import app.circuit.parts.ElementInterface;
import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.ArrayList;
import java.util.Objects;

public final class LibraryLoader implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        Objects.requireNonNull(activity);
        activity.selectedElements = new ArrayList();
        for (String str : activity.selectedLabels) {
            ElementInterface element = activity.simulatorService.circuit.findPart(str);
            // Labels with no matching part are dropped: labels R1, X9, C2 with X9 absent give [R1,
            // C2], and R1 becomes selectedElement.
            if (element != null) {
                activity.selectedElements.add(element);
            }
        }
        // If nothing matches, the list stays empty and selectedElement keeps its earlier value.
        if (!activity.selectedElements.isEmpty()) {
            activity.selectedElement = activity.selectedElements.iterator().next();
            activity.updateSelection(activity.selectedElements, activity.selectedElement, true);
        }
    }

    public LibraryLoader(FullscreenActivity fullscreenActivity) {
        this.activity = fullscreenActivity;
    }
}
