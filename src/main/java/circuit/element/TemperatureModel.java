/*
 * Base for model elements that carry a temperature and a model card. The card is held in model
 * behind getModel and setModel. A single shared static Temp property reads and writes each part's
 * tempValue.
 */
package circuit.element;

public abstract class TemperatureModel extends ModelElement {
    public Quantity tempValue;
    public ModelCard model;
    public static ComponentProperty temp = new ComponentProperty("Temp", "℃", "") {
        @Override
        public Quantity getValue(Part part) {
            return ((TemperatureModel)part).tempValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            ((TemperatureModel)part).tempValue = value;
        }
    };

    public static ComponentProperty getTemperatureProperty() {
        return temp;
    }

    public ModelCard getModel() {
        return model;
    }

    public void setModel(ModelCard model) {
        this.model = model;
    }

    /**
     * Adds the standard part properties, then the parent's descriptors, then Temp last.
     */
    public void addDescriptors(PropertyRegistry properties) {
        Part.addStandardProperties(properties);
        super.addDescriptors(properties);
        properties.register(temp);
    }
}
