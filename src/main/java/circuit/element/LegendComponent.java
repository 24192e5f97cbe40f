/*
 * Optical element showing a text legend, kept as a StringAttributeValue and edited through the
 * static legend descriptor. createProperties builds a new registry on each call, holding the
 * part's descriptors and the legend. isEnabled returns true unconditionally for Switchable.
 */
package circuit.element;

public class LegendComponent
    extends OpticalElement
    implements Switchable {

  /* properties */

  public static ChoiceParam legend =
      new ChoiceParam("Legend", "", "legend") {
        @Override
        public StringAttributeValue getValueObject(Part part) {
          // The legend is stored as given, with no trimming or case change, unlike the net-name
          // setters.
          return ((LegendComponent) part).legendValue;
        }

        @Override
        public void setValueObject(
            Part part,
            StringAttributeValue value) {
          ((LegendComponent) part).legendValue = value;
        }
      };

  // states
  public StringAttributeValue legendValue;

  @Override
  public boolean isEnabled() {
    // for use with Switchable interface
    return true;
  }

  @Override
  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {{
      addDescriptors(this);
      register(legend);
    }};
  }
}
