/*
 * A double-valued property that, whatever its key, reads and writes the earlyVoltage field of the
 * model BjtModel.modelOf returns for the part.
 */
package circuit.element;

public final class DoubleParameter extends DoubleDefaultProperty {
  public DoubleParameter(String key, String suffix, double defaultValue,
                         String description) {
    super(key, suffix, defaultValue, description);
  }

  @Override
  public Quantity getValue(Part part) {
    return BjtModel.modelOf(part).earlyVoltage;
  }

  @Override
  public void setValue(Part part, Quantity value) {
    BjtModel.modelOf(part).earlyVoltage = value;
  }
}
