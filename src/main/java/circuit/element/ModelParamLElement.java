/*
 * Double-default property bound to the auxiliaryValueL quantity of the object that
 * MosfetModel.modelOf returns for a part. Both get and set look that object up on every call.
 */
package circuit.element;

public final class ModelParamLElement extends DoubleDefaultProperty {

    @Override
    public Quantity getValue(Part element) {
        MosfetModel model = MosfetModel.modelOf(element);
        return model.auxiliaryValueL;
    }

    @Override
    public void setValue(Part element, Quantity value) {
        MosfetModel model = MosfetModel.modelOf(element);
        model.auxiliaryValueL = value;
    }

    public ModelParamLElement(String key, String symbol, double unitScale, String units) {
        super(key, symbol, unitScale, units);
    }
}
