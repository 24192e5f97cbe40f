/*
 * Abstract ChoiceParam that adds a unit argument and passes all four constructor values to the
 * parent unchanged.
 */
package circuit.element;

public abstract class ChoiceProperty extends ChoiceParam {
  public ChoiceProperty(final String key, final String defaultValue, final String unit, final String description) {
    super(key, defaultValue, unit, description);
  }
}
