/*
 * Base for parts that name a power net and a ground net, stored as StringAttributeValue fields.
 * addPowerGroundNets fills a subclass's registry with the standard properties and two
 * NodeNameParam descriptors, defaulting to "VCC" and "0". Each call reassigns the static powerNet
 * and groundNet fields. Both setters store a new value with trimmed, upper-cased display text.
 */
package circuit.element;

import java.util.Locale;

public abstract class PowerGroundComponent
    extends Part {

  ////////////////////////////////////////////////////////////////////////////
  // properties
  ////////////////////////////////////////////////////////////////////////////

  public static NodeNameParam powerNet;
  /**
   * The power and ground descriptors stay null until addPowerGroundNets has run once.
   */
  public static NodeNameParam groundNet;

  //////////////////////////////////////////////////////////////////////////////
  // fields
  //////////////////////////////////////////////////////////////////////////////

  public StringAttributeValue powerNetValue;
  public StringAttributeValue groundNetValue;

  ///// methods /////////////////////////////////////////////////////////////

  public static void addPowerGroundNets(PropertyRegistry propertyGroup) {
    addStandardProperties(propertyGroup);

    powerNet = new NodeNameParam("Power", "VCC", "power net name") {
      @Override
      public StringAttributeValue getValueObject(Part part) {
        return ((PowerGroundComponent) part).powerNetValue;
      }

      @Override
      public void setValueObject(Part part, StringAttributeValue value) {
        ((PowerGroundComponent) part).powerNetValue =
            new StringAttributeValue(value.text, value.displayText.trim().toUpperCase(Locale.ENGLISH));
      }
    };
    // The descriptor is put straight into the map under its key, so calling again on the same
    // registry replaces the entry.
    propertyGroup.properties.put(powerNet.key, powerNet);

    groundNet = new NodeNameParam("Ground", "0", "ground net name") {
      @Override
      public StringAttributeValue getValueObject(Part part) {
        return ((PowerGroundComponent) part).groundNetValue;
      }

      @Override
      public void setValueObject(Part part, StringAttributeValue value) {
        ((PowerGroundComponent) part).groundNetValue =
            new StringAttributeValue(value.text, value.displayText.trim().toUpperCase(Locale.ENGLISH));
      }
    };
    propertyGroup.properties.put(groundNet.key, groundNet);
  }

}
