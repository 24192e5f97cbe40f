/*
 * Part holding a Laplace transfer function and a denormalization frequency as Quantity fields. Two
 * static ComponentProperty descriptors read and write those fields. One static registry lists them
 * after the standard properties and is shared by every filter. The transfer function is the part's
 * main value property.
 */
package circuit.element;

public class FilterComponent
        extends Part {

  /* properties */

  public static ComponentProperty denormalizedFrequency =
      new ComponentProperty("DenormalizedFrequency", "", "1/(2*PI)",
          "cutoff frequency in Hz for 1 rad / s filter coefficients") {
        @Override
        public Quantity getValue(Part part) {
          return ((FilterComponent) part).denormalizedFrequencyValue;
        }

        @Override
        public void setValue(
            Part part,
            Quantity value) {
          ((FilterComponent) part).denormalizedFrequencyValue = value;
        }
      };

  public static ComponentProperty laplaceTransferFunction =
      new ComponentProperty("LaplaceTransferFunction", "", 1.0, "H(s)") {
        @Override
        public Quantity getValue(Part part) {
          return ((FilterComponent) part).laplaceValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((FilterComponent) part).laplaceValue = value;
        }
      };

  /**
   * createProperties returns this one instance for every filter, so any change to it affects all
   * of them.
   */
  public static PropertyRegistry propertyGroup =
      new PropertyRegistry() {{
        addStandardProperties(this);
        register(denormalizedFrequency);
        register(laplaceTransferFunction);
      }};

  public Quantity laplaceValue;
  public Quantity denormalizedFrequencyValue;

  /* overrides */

  @Override
  public PropertyRegistry createProperties() {
    return propertyGroup;
  }

  @Override
  public ElementProperty valueProperty() {
    return laplaceTransferFunction;
  }
}
