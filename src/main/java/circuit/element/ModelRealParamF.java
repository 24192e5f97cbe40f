/*
 * Exposes the auxiliaryValueF quantity of the model that MosfetModel.modelOf finds for a part as a
 * double property with a default.
 */
package circuit.element;

public final class ModelRealParamF extends DoubleDefaultProperty {

	public ModelRealParamF(String key, String unit, double defaultValue, String name) {
		super(key, unit, defaultValue, name);
	}

	public Quantity getValue(Part e) {
		return MosfetModel.modelOf(e).auxiliaryValueF;
	}

	public void setValue(Part e, Quantity v) {
		MosfetModel.modelOf(e).auxiliaryValueF = v;
	}

}
