/*
 * Voltage source whose only setting beyond the standard part properties is Voltage, default "5"
 * volts. That setting is also the part's value property.
 */
package circuit.element;

public class VoltageSource extends Part {
    public static ComponentProperty voltageSetting;
    public Quantity voltage;

    /**
     * The registry is built once at class initialization and shared by all instances. Registration
     * assigns voltageSetting, which valueProperty returns.
     */
    public static PropertyRegistry voltageSettings = new PropertyRegistry() {
        {
            Part.addStandardProperties(this);
            register(voltageSetting = new ComponentProperty("Voltage", "V", "5") {
                @Override
                public Quantity getValue(Part element) {
                    return ((VoltageSource) element).voltage;
                }

                @Override
                public void setValue(Part element, Quantity value) {
                    ((VoltageSource) element).voltage = value;
                }
            });

        }
    };

    @Override
    public PropertyRegistry createProperties() {
        return voltageSettings;
    }

    @Override
    public ElementProperty valueProperty() {
        return voltageSetting;
    }
}
