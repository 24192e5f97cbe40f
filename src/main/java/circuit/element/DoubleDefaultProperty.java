package circuit.element;

/**
 * A model-card parameter: a numeric property with a numeric default, whose value lives in the
 * part's shared model card rather than in the part itself.
 */
public abstract class DoubleDefaultProperty
    extends ComponentProperty {

  /* constructor */

  public DoubleDefaultProperty(
      String key,
      String unit,
      double defaultValue,
      String description) {
    super(key, unit, Double.valueOf(defaultValue), description);
  }
}
