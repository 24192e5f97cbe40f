/*
 * PowerGroundComponent whose properties are only the standard part properties plus the power and
 * ground nets, held in one static registry that every instance shares.
 */
package circuit.element;

public class ElementGroup extends PowerGroundComponent {
  public static PropertyRegistry descriptors = new PropertyRegistry() {
    {
      Part.addStandardProperties(this);
      addPowerGroundNets(this);
    }
  };

  public PropertyRegistry createProperties() {
    return descriptors;
  }
}
