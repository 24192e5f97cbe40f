/*
 * Node-name setting for TextSettingElement parts. It stores the given text unchanged, together
 * with a display text that is trimmed and upper-cased.
 */
package circuit.element;

import java.util.Locale;

public final class UpperCaseStringSetting extends NodeNameParam {
    public UpperCaseStringSetting(String key, String symbol, String label) {
        super(key, symbol, label);
    }

    @Override
    public StringAttributeValue getValueObject(Part element) {
        TextSettingElement specificT = (TextSettingElement) element;
        return specificT.text;
    }

    @Override
    public void setValueObject(Part element, StringAttributeValue value) {
        TextSettingElement specificT = (TextSettingElement) element;
        // The English locale keeps the case mapping independent of the device locale. For example,
        // display text " vcc " becomes "VCC", while text is kept as given.
        specificT.text = new StringAttributeValue(
                value.text,
                value.displayText.trim().toUpperCase(Locale.ENGLISH)
        );
    }
}
