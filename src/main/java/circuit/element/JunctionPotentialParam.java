/*
 * Binds a double property with a default to the junctionPotential field of the BJT model that
 * BjtModel.modelOf returns for a part.
 */
package circuit.element;

public final class JunctionPotentialParam extends DoubleDefaultProperty {
    public Quantity getValue(Part part) {
        return BjtModel.modelOf(part).junctionPotential;
    }

    public void setValue(Part part, Quantity value) {
        BjtModel.modelOf(part).junctionPotential = value;
    }

    public JunctionPotentialParam(String label, String units, double defaultValue, String tooltip) {
        super(label, units, defaultValue, tooltip);
    }
}
