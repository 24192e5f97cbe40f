/*
 * Binds a double property with a default to the auxiliaryValueG field of the MOSFET model that
 * MosfetModel.modelOf returns for a part.
 */
package circuit.element;

public final class AuxiliaryValueGParam extends DoubleDefaultProperty {
    public Quantity getValue(Part part) {
        return MosfetModel.modelOf(part).auxiliaryValueG;
    }

    public void setValue(Part part, Quantity value) {
        MosfetModel.modelOf(part).auxiliaryValueG = value;
    }

    public AuxiliaryValueGParam(String label, String units, double defaultValue, String tooltip) {
        super(label, units, defaultValue, tooltip);
    }
}
