/*
 * Part carrying a single string attribute, an IP address, edited through a ChoiceParam. The static
 * registry's initializer creates the descriptor, assigns it to the static ipAddressProperty and
 * registers it, so the descriptor exists once the class has been initialized. The setter stores a
 * new value whose display text is trimmed and upper-cased in an English locale.
 */
package circuit.element;

import java.util.Locale;

public class IpAddressComponent
    extends Part {

  public StringAttributeValue ipAddressValue;
  /**
   * Assigned inside propertyGroup's initializer; it is null only until class initialization
   * finishes.
   */
  public static ChoiceParam ipAddressProperty;

  ///// properties //////////////////////////////////////////////////////////////////////////////

  public static PropertyRegistry propertyGroup =
      new PropertyRegistry() {{
        addStandardProperties(this);
        ipAddressProperty = new ChoiceParam("IpAddress", "192.168.0.1", "IP Address") {
          @Override
          public StringAttributeValue getValueObject(Part part) {
            return ((IpAddressComponent) part).ipAddressValue;
          }

          @Override
          public void setValueObject(Part part, StringAttributeValue value) {
            ((IpAddressComponent) part).ipAddressValue =
                new StringAttributeValue(value.text, value.displayText.trim().toUpperCase(Locale.ENGLISH));
          }
        };
        register(ipAddressProperty);
      }};

  ///// overrides ///////////////////////////////////////////////////////////////////////////////

  @Override
  public PropertyRegistry createProperties() {
    return propertyGroup;
  }

  @Override
  public ElementProperty valueProperty() {
    return ipAddressProperty;
  }

}
