/*
 * Voltage source part with one shared registry, built when the class loads. It holds the standard
 * properties plus a Voltage property, default 5 V, stored in SourceComponent's
 * transferFunctionValue field.
 */
package circuit.element;

public class VoltageSourceModel extends SourceComponent {
    public static PropertyRegistry voltageParams = new PropertyRegistry() {
        {
                addStandardProperties(this);
                register(VoltageSourceModel.voltageParam = new ComponentProperty("Voltage", "V", "5") {
                    @Override
                    public Quantity getValue(Part part) {
                        return ((SourceComponent)part).transferFunctionValue;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((SourceComponent)part).transferFunctionValue = value;
                    }
                });
        }
    };
    /**
     * Has no initializer, so the property assigned while voltageParams is built stays in place.
     */
    public static ComponentProperty voltageParam;

    public PropertyRegistry createProperties() {
        return voltageParams;
    }
}
