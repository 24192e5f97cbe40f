/*
 * Binds a double property with a default to the gradingCoefficient field of the BJT model that
 * BjtModel.modelOf returns for a part.
 */
package circuit.element;

public final class GradingCoefficientParam extends DoubleDefaultProperty {
    public Quantity getValue(Part part) {
        return BjtModel.modelOf(part).gradingCoefficient;
    }

    public void setValue(Part part, Quantity value) {
        BjtModel.modelOf(part).gradingCoefficient = value;
    }

    public GradingCoefficientParam(String label, String units, double defaultValue, String tooltip) {
        super(label, units, defaultValue, tooltip);
    }
}
