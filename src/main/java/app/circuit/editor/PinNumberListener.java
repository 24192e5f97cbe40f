/*
 * Overwrites the pin number with a pinNumber child's text. Non-numeric text throws
 * NumberFormatException from Integer.parseInt.
 */
package app.circuit.editor;

import android.sax.EndTextElementListener;

public class PinNumberListener implements EndTextElementListener {
    public final PageStartListener owner;

    public PinNumberListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void end(String number) {
        this.owner.parser.pinNumber = Integer.parseInt(number);
    }
}
