/*
 * Double-default property bound to the reverseCapacitance quantity of the object that
 * BjtModel.modelOf returns for a part. Both get and set look that object up on every call.
 */
package circuit.element;

public final class ModelParamTElement extends DoubleDefaultProperty {

    @Override
    public Quantity getValue(Part element) {
        BjtModel model = BjtModel.modelOf(element);
        return model.reverseCapacitance;
    }

    @Override
    public void setValue(Part element, Quantity value) {
        BjtModel model = BjtModel.modelOf(element);
        model.reverseCapacitance = value;
    }

    public ModelParamTElement(String key, String symbol, double unitScale, String units) {
        super(key, symbol, unitScale, units);
    }
}
