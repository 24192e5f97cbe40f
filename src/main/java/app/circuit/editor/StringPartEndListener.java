/*
 * Builds an element for a legacy PartWithString from its name and string value when it closes.
 * Unlike the other older kinds, it sets no value text from the identifier before placing and
 * queueing it.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.circuit.parts.CircuitElement;

public class StringPartEndListener implements EndElementListener {
    public final PageStartListener owner;

    public StringPartEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end() {
        CircuitElement newEl = CircuitElement.createWithStringValue(this.owner.parser.name, this.owner.parser.stringValue);


        CircuitParser.applyProperties(this.owner.parser, newEl);

        this.owner.elements.add(newEl);
    }
}
