/*
 * Opens a trait by taking its name attribute as the pending name and clearing the pending value.
 * TraitEndListener then fills the value from the element text and stores the pair.
 */
package app.circuit.editor;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class TraitStartListener implements StartElementListener {
    public final PageStartListener owner;

    public TraitStartListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void start(Attributes attributes) {
        this.owner.parser.attributeName = attributes.getValue("name");
        this.owner.parser.attributeValue = null;
    }
}
