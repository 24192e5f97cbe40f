/*
 * Binds a double property with a default to the auxiliaryValueJ field of the MOSFET model that
 * MosfetModel.modelOf returns for a part.
 */
package circuit.element;

public final class AuxiliaryValueJParam extends DoubleDefaultProperty {
    public Quantity getValue(Part part) {
        return MosfetModel.modelOf(part).auxiliaryValueJ;
    }

    public void setValue(Part part, Quantity value) {
        MosfetModel.modelOf(part).auxiliaryValueJ = value;
    }

    public AuxiliaryValueJParam(String label, String units, double defaultValue, String tooltip) {
        super(label, units, defaultValue, tooltip);
    }
}
