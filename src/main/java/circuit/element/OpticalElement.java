/*
 * Abstract diode-based optical part that adds on-current, wavelength and persistence settings to
 * the diode settings, followed by those from DiodeModel2.defineProperties. The on-current and
 * wavelength properties are created anew in every addDescriptors call, while persistence is a
 * single shared static property.
 */
package circuit.element;

public abstract class OpticalElement extends DiodeModel {
    public static ComponentProperty onCurrentSetting, wavelengthSetting;
    public Quantity onCurrent, wavelength;
    public BooleanValue persistence;

    @Override
    public void addDescriptors(PropertyRegistry registry) {
        super.addDescriptors(registry);
        // The static fields are overwritten on every call, so they refer to the properties from
        // the most recent registry built by any optical part.
        onCurrentSetting = new ComponentProperty("OnCurrent", "A", 1e-2) {
            @Override
            public Quantity getValue(Part element) {
                return ((OpticalElement) element).onCurrent;
            }

            @Override
            public void setValue(Part element, Quantity value) {
                ((OpticalElement) element).onCurrent = value;
            }
        };
        registry.register(onCurrentSetting);
        wavelengthSetting = new ComponentProperty("Wavelength", "m", 5.2e-7) {
            @Override
            public Quantity getValue(Part element) {
                return ((OpticalElement) element).wavelength;
            }

            @Override
            public void setValue(Part element, Quantity value) {
                ((OpticalElement) element).wavelength = value;
            }
        };
        // Wavelength is limited to 3.8e-7 through 7.8e-7 m, around its default of 5.2e-7 m.
        wavelengthSetting.minimum = 3.8e-7;
        wavelengthSetting.maximum = 7.8e-7;
        wavelengthSetting.limited = true;
        registry.register(wavelengthSetting);
        registry.register(persistenceSetting);
        // The DiodeModel2 settings are added last, after persistence.
        DiodeModel2.defineProperties(registry);
    }

    public static BooleanProperty persistenceSetting = new BooleanProperty("Persistence", false, "off", "on", "persistence") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((OpticalElement) element).persistence;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((OpticalElement) element).persistence = value;
        }
    };
}
