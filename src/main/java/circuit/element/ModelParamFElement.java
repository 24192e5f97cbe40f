/*
 * Double-default property bound to the vbs quantity of the object that MosfetParams.solverOf
 * returns for a part. Both get and set look that object up on every call.
 */
package circuit.element;

public final class ModelParamFElement extends DoubleDefaultProperty {

    @Override
    public Quantity getValue(Part element) {
        MosfetParams model = MosfetParams.solverOf(element);
        return model.vbs;
    }

    @Override
    public void setValue(Part element, Quantity value) {
        MosfetParams model = MosfetParams.solverOf(element);
        model.vbs = value;
    }

    public ModelParamFElement(String key, String symbol, double unitScale, String units) {
        super(key, symbol, unitScale, units);
    }
}
