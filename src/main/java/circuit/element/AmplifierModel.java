/*
 * Exposes an amplifier's gain as an editable property through one shared registry, built when the
 * class loads, holding the standard part properties plus a Gain property stored in the part's
 * value3 field.
 */
package circuit.element;

public class AmplifierModel extends ValuedComponent {
    public static PropertyRegistry GAIN_PARAMS = new PropertyRegistry() {
        {
            Part.addStandardProperties(this);
            register(AmplifierModel.gain = new ComponentProperty("Gain", "A/A", "1") {
                @Override
                public Quantity getValue(Part part) {
                    return ((AmplifierModel)part).value3;
                }

                @Override
                public void setValue(Part part, Quantity value) {
                    ((AmplifierModel)part).value3 = value;
                }
            });
        }
    };
    /**
     * Has no initializer, so the property assigned while GAIN_PARAMS is built stays in place.
     */
    public static ComponentProperty gain;

    public PropertyRegistry createProperties() {
        return GAIN_PARAMS;
    }

    public ComponentProperty getValueProp() {
        return gain;
    }
}
