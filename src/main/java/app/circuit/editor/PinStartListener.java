/*
 * Starts a pin by reading its referenceDesignator attribute and its number attribute, and defaults
 * the number to 0 when that attribute is missing.
 */
package app.circuit.editor;

import android.sax.StartElementListener;

import java.util.Locale;

import org.xml.sax.Attributes;

public class PinStartListener implements StartElementListener {
    public final PageStartListener owner;

    public PinStartListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override
    public void start(Attributes attributes) {

        // Every pin must carry this attribute, because toUpperCase is called on it directly. The
        // English locale keeps the result independent of the device locale.
        this.owner.parser.referenceDesignator = attributes.getValue("referenceDesignator")
                .toUpperCase(Locale.ENGLISH);

        String value = attributes.getValue("number");

        if (value != null) {
            this.owner.parser.pinNumber = Integer.parseInt(value);
        } else {
            this.owner.parser.pinNumber = 0;
        }

    }
}
