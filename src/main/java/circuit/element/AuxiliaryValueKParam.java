/*
 * Binds a double property with a default to the auxiliaryValueK field of the MOSFET model that
 * MosfetModel.modelOf returns for a part.
 */
package circuit.element;

public final class AuxiliaryValueKParam extends DoubleDefaultProperty {
    public Quantity getValue(Part part) {
        return MosfetModel.modelOf(part).auxiliaryValueK;
    }

    public void setValue(Part part, Quantity value) {
        MosfetModel.modelOf(part).auxiliaryValueK = value;
    }

    public AuxiliaryValueKParam(String label, String units, double defaultValue, String tooltip) {
        super(label, units, defaultValue, tooltip);
    }
}
