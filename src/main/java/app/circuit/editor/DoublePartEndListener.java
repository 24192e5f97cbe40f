/*
 * Builds an element from a legacy PartWithDouble when it closes, using the name and number read by
 * the shared parser listeners. It sets the identifier as value text, places the element and queues
 * it for the page end.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.circuit.parts.CircuitElement;

public class DoublePartEndListener implements EndElementListener {
    public final PageStartListener owner;

    public DoublePartEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end() {
        CircuitElement newEl = CircuitElement.createWithValue(this.owner.parser.name, this.owner.parser.doubleValue);


        newEl.setValueText(this.owner.parser.referenceDesignator);

        CircuitParser.applyProperties(this.owner.parser, newEl);
        this.owner.elements.add(newEl);
    }
}
