/*
 * Numeric property that reads and writes the forwardGain Quantity of the model that
 * BjtModel.modelOf returns for a part, not a field on the part itself. The constructor forwards
 * everything to DoubleDefaultProperty.
 */
package circuit.element;

public final class ModelValueProperty
    extends DoubleDefaultProperty {

  @Override
  public Quantity getValue(Part part) {
    return BjtModel.modelOf(part).forwardGain;
  }

  @Override
  public void setValue(Part part, Quantity value) {
    BjtModel.modelOf(part).forwardGain = value;
  }

  public ModelValueProperty(
      String label,
      String unit,
      double defaultValue,
      String description) {
    super(label, unit, defaultValue, description);
  }
}
