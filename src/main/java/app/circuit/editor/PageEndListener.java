/*
 * When a page closes, moves the parts and nets gathered for it into the circuit. Parts are keyed
 * by label, and both scratch lists are then emptied for any following page.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.circuit.parts.ElementInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PageEndListener implements EndElementListener {
    public final PageStartListener owner;

    public PageEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override public void end() {
        // Labels are map keys, so of two parts with the same label only the later one stays in the
        // map.
        HashMap<String, ElementInterface> elementMap = new HashMap<>();

        for (ElementInterface e : this.owner.elements) {
            this.owner.circuit.bumpDesignatorCounter(e.getLabel());
            elementMap.put(e.getLabel(), e);
        }

        this.owner.circuit.setElements(elementMap);

        // Copied before the clear() below empties the shared list this copy was made from.
        ArrayList<Set<Pin>> connectionList =
                new ArrayList<Set<Pin>>(this.owner.connectionSets);

        this.owner.circuit.setConnections(connectionList);
        this.owner.elements.clear();
        this.owner.connectionSets.clear();
    }
}
