/*
 * Every instance returns one static registry, built once when the class loads, that holds only the
 * standard properties.
 */
package circuit.element;

public class DefaultComponent extends Part {
  public static PropertyRegistry sharedSetup = new PropertyRegistry(){ {
    addStandardProperties(this);
  }};

  @Override
  public PropertyRegistry createProperties() {
    return sharedSetup;
  }
}
