package circuit.element;

/**
 * Passive part whose value follows the temperature: an instance temperature and the first and
 * second order coefficients TC1 and TC2 around the nominal temperature.
 */
public abstract class TemperatureParams extends ActiveElementBase {
    public Quantity temperatureValue;
    public Quantity tempCoefficient1Value;
    public Quantity tempCoefficient2Value;
    /**
     * Temp has no default value; empty text means the circuit temperature.
     */
    public static ComponentProperty temperatureProperty = new ComponentProperty("Temp", "℃", "") {
        @Override
        public Quantity getValue(Part part) {
            return ((TemperatureParams)part).temperatureValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            ((TemperatureParams)part).temperatureValue = value;
        }
    };
    /**
     * Both coefficients default to 0, which leaves the value independent of temperature.
     */
    public static ComponentProperty tempCoefficient1Property = new ComponentProperty("TC1", "1/℃", 0.0, "first order temperature coefficient") {
        @Override
        public Quantity getValue(Part part) {
            return ((TemperatureParams)part).tempCoefficient1Value;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            ((TemperatureParams)part).tempCoefficient1Value = value;
        }
    };
    public static ComponentProperty tempCoefficient2Property = new ComponentProperty("TC2", "1/℃²", 0.0, "second order temperature coefficient") {
        @Override
        public Quantity getValue(Part part) {
            return ((TemperatureParams)part).tempCoefficient2Value;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            ((TemperatureParams)part).tempCoefficient2Value = value;
        }
    };

    /**
     * Adds the standard and inherited descriptors, then Temp, TC1 and TC2. Subclasses call this
     * last, after their own properties.
     */
    @Override
    public void addDescriptors(PropertyRegistry registry) {
        super.addDescriptors(registry);
        registry.register(temperatureProperty);
        registry.register(tempCoefficient1Property);
        registry.register(tempCoefficient2Property);
    }
}
