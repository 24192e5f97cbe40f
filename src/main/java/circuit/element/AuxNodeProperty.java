/*
 * A Quantity property whose getter and setter read and write the auxiliaryValueP field of the
 * MosfetModel that MosfetModel.modelOf returns for a part.
 */
package circuit.element;

public final class AuxNodeProperty extends DoubleDefaultProperty {
    public AuxNodeProperty(String key, String unit, double def, String description) {
        super(key, unit, def, description);
    }

    @Override
    public Quantity getValue(Part p) {
        return MosfetModel.modelOf(p).auxiliaryValueP;
    }

    @Override
    public void setValue(Part p, Quantity v) {
        MosfetModel.modelOf(p).auxiliaryValueP = v;
    }
}
