/*
 * Maps an on/off setting onto the ChoiceParam machinery. Each part stores a BooleanValue that
 * holds the parsed flag together with the entered text. Subclasses supply getFlag and setFlag to
 * reach that field on a concrete part, and getValueObject, setValueObject and getBoolean all go
 * through that pair. The options offered are always the two strings falseValue and trueValue, in
 * that order.
 */
package circuit.element;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BooleanProperty extends ChoiceParam {
  public String falseValue;
  public String trueValue;
  public BooleanProperty(final String key, final boolean defaultValue, final String falseValue, final String trueValue, final String description) {
    // The boolean default is turned into text before it reaches the parent, e.g. defaultValue true
    // with trueValue "true" makes "true" the default.
    super(key, defaultValue ? trueValue : falseValue, description);
    this.falseValue = falseValue;
    this.trueValue = trueValue;
  }
  public final StringAttributeValue getValueObject(final Part c) {
    return getFlag(c).value;
  }
  public final void setValueObject(final Part c, final StringAttributeValue value) {
    // The text is trimmed and lowercased in the English locale, and only "true" or "on" count as
    // enabled, e.g. " On " gives enabled. The stored display text is the normalised form, while
    // the original text is kept alongside it.
    final String s = value.displayText.trim().toLowerCase(Locale.ENGLISH);
    setFlag(c, new BooleanValue(s.equals("true") || s.equals("on"), new StringAttributeValue(value.text, s)));
  }
  public boolean getBoolean(final Part a) {
    return getFlag(a).enabled;
  }
  public abstract BooleanValue getFlag(final Part a);
  public List<String> getOptions(final Part c) {
    return Arrays.asList(falseValue, trueValue);
  }
  public String getTrueValue() {
    return trueValue;
  }
  public abstract void setFlag(Part a, BooleanValue value);
}
