/*
 * Records the text of a legacy attribute's value element in the parser. AttributeEndListener reads
 * it when the enclosing attribute closes.
 */
package app.circuit.editor;

import android.sax.EndTextElementListener;

public class AttributeValueListener implements EndTextElementListener {
    public final PageStartListener owner;

    public AttributeValueListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end(String value) {
        this.owner.parser.attributeValue = value;
    }
}
