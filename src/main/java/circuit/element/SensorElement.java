/*
 * Part with a single Sensitivity value in V / g (default 1.0) stored in sensitivityValue. The
 * property and the shared registry, which holds the standard properties plus sensitivity, are both
 * built once in a static initializer. valueProperty returns sensitivity as the part's main value.
 */
package circuit.element;

public class SensorElement extends Part {
  public static ComponentProperty sensitivity;
  public static PropertyRegistry descriptors;
  static {
    sensitivity = new ComponentProperty("Sensitivity", "V / g", 1.0) {
      public Quantity getValue(final Part c) {
        return ((SensorElement) c).sensitivityValue;
      }

      public void setValue(final Part c, final Quantity value) {
        ((SensorElement) c).sensitivityValue = value;
      }
    };
    descriptors = new PropertyRegistry() {
      {
        Part.addStandardProperties(this);
        register(sensitivity);
      }
    };
  }

  public Quantity sensitivityValue;

  public PropertyRegistry createProperties() {
    return descriptors;
  }

  public ElementProperty valueProperty() {
    return sensitivity;
  }
}
