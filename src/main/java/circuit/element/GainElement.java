package circuit.element;

/**
 * XSPICE gain block: its output is the gain times the input, referred to the net named by text.
 */
public class GainElement extends TextSettingElement {
    public static ComponentProperty gainSetting;
    public Quantity gainValue;

    /**
     * A single registry shared by every instance. textSetting and gainSetting are assigned while
     * this registry initialises.
     */
    public static PropertyRegistry gainSettings = new PropertyRegistry() {
        {
            Part.addStandardProperties(this);
            // The reference net defaults to ground.
            register(textSetting = new UpperCaseStringSetting("ReferenceNet", "0", "output reference net"));
            register(gainSetting = new ComponentProperty("Gain", "", "1") {
                @Override
                public Quantity getValue(Part element) {
                    return ((GainElement) element).gainValue;
                }

                @Override
                public void setValue(Part element, Quantity value) {
                    ((GainElement) element).gainValue = value;
                }
            });
        }
    };

    @Override
    public PropertyRegistry createProperties() {
        return gainSettings;
    }
}
