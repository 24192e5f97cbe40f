/*
 * Property descriptor whose value is a Quantity stored on a Part. Subclasses supply getValue and
 * setValue, which read and write one field of a concrete part; this class turns text or numbers
 * into Quantity objects carrying its unit. readText and readDisplayText return the two text forms
 * of the stored quantity. apply builds a quantity from new text plus the previous numeric value.
 * The constructors pass label, default text and description on to ElementProperty.
 */
package circuit.element;

import java.util.ArrayList;
import java.util.List;

public abstract class ComponentProperty
    extends ElementProperty {

  /* attributes */

  public String unit;
  /**
   * The bounds start out unbounded; subclasses or static blocks narrow them, as the coupling
   * coefficient does.
   */
  public double minimum = Double.NEGATIVE_INFINITY;
  public double maximum = Double.POSITIVE_INFINITY;
  public boolean limited;
  public boolean editable = true;

  /* methods */

  @Override
  public final String readText(Part part) {
    // Both read methods dereference getValue's result directly, so a value must already be stored
    // for the part.
    return getValue(part).text;
  }

  @Override
  public final String readDisplayText(Part part) {
    return getValue(part).displayText;
  }

  @Override
  public final void apply(
      Part part,
      String s) {

    Quantity value = getValue(part);

    // When the part has no stored value yet, NaN is passed as the numeric argument next to the new
    // text.
    setValue(
        part,
        new Quantity(s, (value == null) ? Double.NaN : value.numericValue, unit));
  }

  public void setNumeric(
      Part part,
      double value) {
    // Builds the quantity from the number and this property's unit without parsing any text.
    setValue(part, new Quantity(value, unit));
  }

  /* constructor */

  public ComponentProperty(
      String label,
      String unit,
      Double defaultValue) {
    this(label, unit, defaultValue, label);
  }

  public ComponentProperty(
      String label,
      String unit,
      Double defaultValue,
      String description) {
    // A null default becomes empty default text; otherwise Double.toString supplies it, e.g.
    // 1.0e-3 gives "0.001" and 0.999 gives "0.999".
    super(label, (defaultValue == null) ? "" : Double.toString(defaultValue), description);
    this.unit = unit;
  }

  public ComponentProperty(
      String label,
      String unit,
      String defaultValue) {
    this(label, unit, defaultValue, label);
  }

  public ComponentProperty(
      String label,
      String unit,
      String defaultValue,
      String description) {
    super(label, defaultValue, description);
    this.unit = unit;
  }

  public ComponentProperty(
      String key,
      String label,
      String unit,
      String defaultValue,
      String description) {
    super(key, label, defaultValue, description);
    this.unit = unit;
  }

  /* methods */

  public List<String> getChoices(Part part) {
    // The base version offers no choices and returns a new empty list on each call.
    return new ArrayList<String>();
  }

  public double getMaximum() {
    return maximum;
  }

  public double getMinimum() {
    return minimum;
  }

  public abstract Quantity getValue(Part part);

  public abstract void setValue(
      Part part,
      Quantity value);
}
