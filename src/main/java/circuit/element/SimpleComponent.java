/*
 * Independent source whose second unit is amperes, with a registry built anew on each call that
 * holds only its descriptors.
 */
package circuit.element;

public class SimpleComponent
        extends IndependentSource {

  @Override
  public String getUnit2() {
    return "A";
  }

  /* overrides */

  @Override
  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {{
      addDescriptors(this);
    }};
  }
}
