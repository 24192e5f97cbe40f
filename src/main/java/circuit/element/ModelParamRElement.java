/*
 * Double-default property bound to the depletionCapacitance quantity of the object that
 * BjtModel.modelOf returns for a part. Both get and set look that object up on every call.
 */
package circuit.element;

public final class ModelParamRElement extends DoubleDefaultProperty {

    @Override
    public Quantity getValue(Part element) {
        BjtModel model = BjtModel.modelOf(element);
        return model.depletionCapacitance;
    }

    @Override
    public void setValue(Part element, Quantity value) {
        BjtModel model = BjtModel.modelOf(element);
        model.depletionCapacitance = value;
    }

    public ModelParamRElement(String key, String symbol, double unitScale, String units) {
        super(key, symbol, unitScale, units);
    }
}
