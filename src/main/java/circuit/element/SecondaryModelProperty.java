/*
 * Numeric property that reads and writes the forwardEmission Quantity of the model that
 * BjtModel.modelOf returns for a part, not a field on the part. The constructor forwards
 * everything to DoubleDefaultProperty.
 */
package circuit.element;

public final class SecondaryModelProperty
    extends DoubleDefaultProperty {

  @Override
  public Quantity getValue(Part part) {
    return BjtModel.modelOf(part).forwardEmission;
  }

  @Override
  public void setValue(Part part, Quantity value) {
    BjtModel.modelOf(part).forwardEmission = value;
  }

  public SecondaryModelProperty(
      String label,
      String unit,
      double defaultValue,
      String description) {
    super(label, unit, defaultValue, description);
  }
}
