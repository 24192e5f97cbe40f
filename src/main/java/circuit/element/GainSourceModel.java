/*
 * Exposes a gain in V/V, default 1 and stored in value3, through one registry that every instance
 * shares. getValueProp returns that gain property.
 */
package circuit.element;

public class GainSourceModel extends ValuedComponent {

    public static PropertyRegistry properties = new PropertyRegistry() {
        {
            addStandardProperties(this);
            register(gainProperty = new ComponentProperty("Gain", "V/V", "1") {

                @Override
                public Quantity getValue(Part part) {
                    return ((GainSourceModel) part).value3;
                }

                @Override
                public void setValue(Part part, Quantity value) {
                    ((GainSourceModel) part).value3 = value;
                }

            });
        }
    };
    /**
     * Declared after properties but without an initializer, so the value assigned while properties
     * is built is kept.
     */
    public static ComponentProperty gainProperty;

    @Override
    public PropertyRegistry createProperties() {
        return properties;
    }

    @Override
    public ComponentProperty getValueProp() {
        return gainProperty;
    }

}
