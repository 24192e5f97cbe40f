/*
 * Completes one trait of a newer-format part. The name comes from TraitStartListener and the value
 * from the element's text. Names, and some values, used by older versions are mapped to their
 * current forms, and the pair is stored in the shared properties map that PartEndListener reads.
 */
package app.circuit.editor;

import android.sax.EndTextElementListener;

import app.tasks.TextUtil;

import java.util.Locale;

public class TraitEndListener implements EndTextElementListener {
    public final PageStartListener owner;

    public TraitEndListener(PageStartListener pageStartListener) {
        this.owner = pageStartListener;
    }

    @Override public void end(String value) {
        // A trait without a name attribute fails this check.
        TextUtil.check(this.owner.parser.attributeName != null);


        // Fills the value only when none is pending, and TraitStartListener sets it to null.
        if (this.owner.parser.attributeValue == null)
            this.owner.parser.attributeValue = value;


        // For version 1 and below, old names map to current ones, and the else-if chain applies at
        // most one rename per trait.
        if (this.owner.parser.version <= 1) {
            if (this.owner.parser.attributeName.equals("is Clock"))
                this.owner.parser.attributeName = "isClock";
            else if (this.owner.parser.attributeName.equals("is Inverted"))
                this.owner.parser.attributeName = "isInverted";
            else if (this.owner.parser.attributeName.equals("partNumber"))
                this.owner.parser.attributeName = "modelName";
            else if (this.owner.parser.attributeName.equals("onResistance"))
                this.owner.parser.attributeName = "RON";
            else if (this.owner.parser.attributeName.equals("offResistance"))
                this.owner.parser.attributeName = "ROFF";
            else if (this.owner.parser.attributeName.equals("hysteresis"))
                this.owner.parser.attributeName = "VH";
            else if (this.owner.parser.attributeName.equals("thresholdVoltage"))
                this.owner.parser.attributeName = "VT";
            else if (this.owner.parser.attributeName.equals("type")) {
                // For type only the value changes, compared case-insensitively: "latch" becomes
                // "D_latch" and "d" becomes "D_flip_flop".
                if (this.owner.parser.attributeValue
                        .toUpperCase(Locale.ENGLISH).equals("LATCH"))
                    this.owner.parser.attributeValue = "D_latch";
                else if (this.owner.parser.attributeValue
                        .toUpperCase(Locale.ENGLISH).equals("D"))
                    this.owner.parser.attributeValue = "D_flip_flop";
            }
        }


        // Runs after the version 1 renames, so a name changed above is matched here in its new
        // form.
        if (this.owner.parser.version <= 1.1) {
            if (this.owner.parser.attributeName.equals("minimumFreqency"))
                this.owner.parser.attributeName = "minimumFrequency";
            else if (this.owner.properties.containsKey("scopeChannel")) {

                if (this.owner.parser.attributeName.equals("range")) {
                    this.owner.parser.attributeName = "scopeRange";
                } else if (this.owner.parser.attributeName.equals("offset")) {
                    this.owner.parser.attributeName = "scopeOffset";
                } else if (this.owner.parser.attributeName.equals("position")) {
                    this.owner.parser.attributeName = "scopePosition";
                } else if (this.owner.parser.attributeName.equals("logarithmic")) {
                    this.owner.parser.attributeName = "isScopeLogarithmic";
                    // OFF and ON in any case become false and true, and any other value is kept
                    // unchanged.
                    if (this.owner.parser.attributeValue
                            .toUpperCase(Locale.ENGLISH).equals("OFF"))
                        this.owner.parser.attributeValue = "false";
                    else if (this.owner.parser.attributeValue
                            .toUpperCase(Locale.ENGLISH).equals("ON"))
                        this.owner.parser.attributeValue = "true";
                }
            }
        }


        // A repeated name overwrites the earlier value for the same part.
        this.owner.properties.put(TextUtil.decapitalize(this.owner.parser.attributeName),
                this.owner.parser.attributeValue);
    }
}
