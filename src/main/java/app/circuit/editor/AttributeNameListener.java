/*
 * Records an attribute name in the parser. MuCoxWidthOverLength and Beta become KP,
 * ThresholdVoltage becomes VTO, and any other name is kept unchanged.
 */
package app.circuit.editor;

import android.sax.EndTextElementListener;

public class AttributeNameListener implements EndTextElementListener {
    public final PageStartListener owner;

    public AttributeNameListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override 
    public void end(String name) {
        // Because Beta becomes KP here, AttributeEndListener stores its value under both the KP
        // and Beta keys.
        if (name.equals("MuCoxWidthOverLength") || name.equals("Beta")) {
            this.owner.parser.attributeName = "KP";
        } else {
            if (name.equals("ThresholdVoltage")) {
                this.owner.parser.attributeName = "VTO";
            } else {
                this.owner.parser.attributeName = name;
            }
        }
    }
}
