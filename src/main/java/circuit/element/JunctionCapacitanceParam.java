/*
 * Binds a double property with a default to the junctionCapacitance field of the BJT model that
 * BjtModel.modelOf returns for a part.
 */
package circuit.element;

public final class JunctionCapacitanceParam extends DoubleDefaultProperty {
    public Quantity getValue(Part part) {
        return BjtModel.modelOf(part).junctionCapacitance;
    }

    public void setValue(Part part, Quantity value) {
        BjtModel.modelOf(part).junctionCapacitance = value;
    }

    public JunctionCapacitanceParam(String label1, String units, double defaultValue, String tooltip) {
        super(label1, units, defaultValue, tooltip);
    }
}
