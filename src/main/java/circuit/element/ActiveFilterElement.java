/*
 * Abstract base for filter parts that adds three editable settings: minimum frequency (default 20
 * Hz), filter order (default 20) and loop gain (default 1). Each setting is one shared static
 * property that reads or writes the matching field on whichever instance it is passed.
 */
package circuit.element;

public abstract class ActiveFilterElement extends ActiveElementBase {
    public Quantity loopGain;
    public Quantity minimumFrequency;
    public int filterOrder;

    public static ComponentProperty loopGainSetting = new ComponentProperty("LoopGain", "", 1.) {
        @Override
        public Quantity getValue(Part element) {
            return ((ActiveFilterElement) element).loopGain;
        }

        @Override
        public void setValue(Part element, Quantity value) {
            ((ActiveFilterElement) element).loopGain = value;
        }
    };

    public static IntegerParam filterOrderSetting = new IntegerParam("FilterOrder", 20, "filter order") {
        @Override
        public int getValue(Part element) {
            return ((ActiveFilterElement) element).filterOrder;
        }

        @Override
        public void setValue(Part element, int value) {
            // Orders outside 1 to 100 throw NumberFormatException and leave filterOrder unchanged.
            if (value < 1 || value > 100) {
                throw new NumberFormatException();
            }
            ((ActiveFilterElement) element).filterOrder = value;
        }
    };

    static {
        // minValue and maxValue repeat the bounds that the setter enforces.
        filterOrderSetting.minValue = 1;
        filterOrderSetting.maxValue = 100;
    }

    public static ComponentProperty minimumFrequencySetting = new ComponentProperty("MinimumFrequency", "Hz", "20") {
        @Override
        public Quantity getValue(Part element) {
            return ((ActiveFilterElement) element).minimumFrequency;
        }

        @Override
        public void setValue(Part element, Quantity value) {
            ((ActiveFilterElement) element).minimumFrequency = value;
        }
    };

    @Override
    public void addDescriptors(PropertyRegistry registry) {
        // Inherited settings, including the standard part properties from ActiveElementBase, are
        // registered before the three filter settings.
        super.addDescriptors(registry);
        registry.register(minimumFrequencySetting);
        registry.register(filterOrderSetting);
        registry.register(loopGainSetting);
    }
}
