/*
 * Builds a default element for a legacy PlainPart when it closes. It sets the identifier as value
 * text, places the element with applyProperties and queues it for the page end.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.circuit.parts.CircuitElement;

public class PlainPartEndListener implements EndElementListener {
    public final PageStartListener owner;

    public PlainPartEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end() {
        CircuitElement newEl = CircuitElement.createDefault(this.owner.parser.name);

        newEl.setValueText(this.owner.parser.referenceDesignator);

        CircuitParser.applyProperties(this.owner.parser, newEl);
        this.owner.elements.add(newEl);
    }
}
