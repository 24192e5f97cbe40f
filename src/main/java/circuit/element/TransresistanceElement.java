/*
 * Part with a Transresistance setting in volts per ampere, default "1". The value is stored in the
 * value3 field inherited from ValuedComponent, and getValueProp exposes the setting as the part's
 * value property.
 */
package circuit.element;

public class TransresistanceElement extends ValuedComponent {
    public static ComponentProperty transresistanceSetting;

    /**
     * A single registry is built at class initialization and shared by every instance. Registering
     * it also fills transresistanceSetting, which getValueProp returns.
     */
    public static PropertyRegistry transresistanceSettings = new PropertyRegistry() {
        {
            Part.addStandardProperties(this);
            register(transresistanceSetting = new ComponentProperty("Transresistance", "V/A", "1") {
                @Override
                public Quantity getValue(Part element) {
                    return ((TransresistanceElement) element).value3;
                }

                @Override
                public void setValue(Part element, Quantity value) {
                    ((TransresistanceElement) element).value3 = value;
                }
            });

        }
    };

    @Override
    public PropertyRegistry createProperties() {
        return transresistanceSettings;
    }

    @Override
    public ComponentProperty getValueProp() {
        return transresistanceSetting;
    }
}
