/*
 * Active element whose registry is built anew on each call from the standard properties plus its
 * descriptors, and whose unit is ohms.
 */
package circuit.element;

public class OhmicComponent
    extends ActiveElementBase {

  ///// overrides ///////////////////////////////////////////////////////////////////////////////

  @Override
  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {{
      addStandardProperties(this);
      addDescriptors(this);
    }};
  }

  @Override
  public String getUnit() {
    return "Ω";
  }
}
