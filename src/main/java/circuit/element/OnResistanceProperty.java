package circuit.element;

/**
 * Reads and writes onResistanceValue on the model returned by MosfetModel.modelOf, not a field of
 * the part.
 */
public final class OnResistanceProperty extends DoubleDefaultProperty {
    public OnResistanceProperty(String key, String unit, double def, String description) {
        super(key, unit, def, description);
    }

    @Override
    public Quantity getValue(Part p) {
        return MosfetModel.modelOf(p).onResistanceValue;
    }

    @Override
    public void setValue(Part p, Quantity v) {
        MosfetModel.modelOf(p).onResistanceValue = v;
    }
}
