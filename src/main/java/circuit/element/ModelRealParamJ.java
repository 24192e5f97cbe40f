/*
 * Exposes the forwardKnee quantity of a part's BjtModel as a double property; BipolarTransistor
 * registers it under the key NR.
 */
package circuit.element;

public final class ModelRealParamJ extends DoubleDefaultProperty {

	public ModelRealParamJ(String key, String unit, double defaultValue, String name) {
		super(key, unit, defaultValue, name);
	}

	public Quantity getValue(Part e) {
		return BjtModel.modelOf(e).forwardKnee;
	}

	public void setValue(Part e, Quantity v) {
		BjtModel.modelOf(e).forwardKnee = v;
	}

}
