/*
 * Clears the parser's pending attribute name and value when a legacy attribute element opens, so
 * neither can carry over from the previous attribute.
 */
package app.circuit.editor;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class AttributeStartListener implements StartElementListener {
    public final PageStartListener owner;

    public AttributeStartListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override public void start(Attributes attributes) {
        this.owner.parser.attributeName = null;
        this.owner.parser.attributeValue = null;
    }
}
