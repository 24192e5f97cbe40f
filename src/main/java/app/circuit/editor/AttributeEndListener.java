/*
 * Stores one name/value pair in the page's shared properties map when a legacy attribute element
 * closes. The name and value come from the parser, where the name and value listeners left them.
 */
package app.circuit.editor;

import android.sax.EndElementListener;

import app.tasks.TextUtil;

public class AttributeEndListener implements EndElementListener {
    public final PageStartListener owner;

    public AttributeEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end() {
        // At least one of the two must have been set since AttributeStartListener cleared both.
        TextUtil.check(this.owner.parser.attributeName != null
                || this.owner.parser.attributeValue != null);
        // A value without a name has no key to be stored under.
        if (this.owner.parser.attributeName == null)
            return;
        // The key goes through TextUtil.decapitalize, so any later lookup must use the same
        // decapitalized form.
        this.owner.properties.put(TextUtil.decapitalize(this.owner.parser.attributeName),
                this.owner.parser.attributeValue);

        // KP is also stored as Beta
        if (this.owner.parser.attributeName.equals("KP")) {
            this.owner.properties.put(TextUtil.decapitalize("Beta"),
                    this.owner.parser.attributeValue);
        }
    }
}
