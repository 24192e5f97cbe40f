/*
 * Part with one Gain setting, default "1". The setting is kept in a registry that is built once at
 * class initialization and shared by all instances.
 */
package circuit.element;

public class GainElement2 extends Part {
    public static ComponentProperty gainSetting;
    public Quantity gain;

    public static PropertyRegistry gainSettings = new PropertyRegistry() {
        {
            Part.addStandardProperties(this);
            // Assigning gainSetting inside the register call makes the static field refer to the
            // property that was registered.
            register(gainSetting = new ComponentProperty("Gain", "V\u207b\u00b9", "1") {
                @Override
                public Quantity getValue(Part element) {
                    return ((GainElement2) element).gain;
                }

                @Override
                public void setValue(Part element, Quantity value) {
                    ((GainElement2) element).gain = value;
                }
            });

        }
    };

    @Override
    public PropertyRegistry createProperties() {
        return gainSettings;
    }
}
