/*
 * Describes a potentiometer by a total resistance, a wiper position in percent and a legend
 * choice. All three are held in public fields and exposed through one registry, built when the
 * class initializes and shared by every instance. valueProperty reports the resistance handle.
 */
package circuit.element;

public class PotentiometerModel extends Part {
    public static ComponentProperty wiperProperty;
    public static ComponentProperty resistanceProperty;

    @Override
    public ElementProperty valueProperty() {
        return resistanceProperty;
    }
    public static ChoiceParam legendProperty;

    public static PropertyRegistry properties = new PropertyRegistry() {
        {
            addStandardProperties(this);
            // The default 10. * 1000. is 10 kΩ, passed as a number rather than as text.
            register(resistanceProperty = new ComponentProperty("Resistance", "\u03A9", 10. * 1000.) {

                @Override
                public Quantity getValue(Part part) {
                    return ((PotentiometerModel) part).resistance;
                }

                @Override
                public void setValue(Part part, Quantity value) {
                    ((PotentiometerModel) part).resistance = value;
                }
            });
            // Built into a local variable first so its limits can be set before it is registered.
            // The default of 50 is the midpoint.
            ComponentProperty wiper = new ComponentProperty("WiperPosition", "%", "50") {

                @Override
                public Quantity getValue(Part part) {
                    return ((PotentiometerModel) part).wiperPosition;
                }

                @Override
                public void setValue(Part part, Quantity value) {
                    ((PotentiometerModel) part).wiperPosition = value;
                }
            };
            wiperProperty = wiper;
            // These limits are declared on the handle. The setter above stores whatever Quantity
            // it receives.
            wiper.minimum = 0.0;
            wiper.maximum = 100.0;
            wiper.limited = true;
            register(wiper);

            // Assigned and registered last, so the legend comes after the wiper when the registry
            // is iterated.
            register(legendProperty = new ChoiceParam("Legend", "", "legend") {

                @Override
                public StringAttributeValue getValueObject(Part part) {
                    return ((PotentiometerModel) part).legend;
                }

                @Override
                public void setValueObject(Part part, StringAttributeValue value) {
                    ((PotentiometerModel) part).legend = value;
                }
            });
        }
    };
    public Quantity resistance;
    public Quantity wiperPosition;
    public StringAttributeValue legend;

    @Override
    public PropertyRegistry createProperties() {
        return properties;
    }
}
