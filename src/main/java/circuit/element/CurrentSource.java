/*
 * Current source whose only setting beyond the standard part properties is Current in amperes,
 * default "1". That setting is also the part's value property.
 */
package circuit.element;

public class CurrentSource extends Part {
    public static ComponentProperty currentSetting;
    public Quantity current;

    /**
     * One registry is built at class initialization and shared by every instance. Building it also
     * fills currentSetting, so valueProperty returns the registered property once the class is
     * loaded.
     */
    public static PropertyRegistry currentSettings = new PropertyRegistry() {
        {
            Part.addStandardProperties(this);
            register(currentSetting = new ComponentProperty("Current", "A", "1") {
                @Override
                public Quantity getValue(Part element) {
                    return ((CurrentSource) element).current;
                }

                @Override
                public void setValue(Part element, Quantity value) {
                    ((CurrentSource) element).current = value;
                }
            });

        }
    };

    @Override
    public ElementProperty valueProperty() {
        return currentSetting;
    }

    @Override
    public PropertyRegistry createProperties() {
        return currentSettings;
    }
}
