/*
 * Overwrites the designator of the pin being read with a part child's text, taken as given,
 * without PinStartListener's upper-casing.
 */
package app.circuit.editor;

import android.sax.EndTextElementListener;

public class PinPartNameListener implements EndTextElementListener {
    public final PageStartListener owner;

    public PinPartNameListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end(String identifier) {
        this.owner.parser.referenceDesignator = identifier;
    }
}
