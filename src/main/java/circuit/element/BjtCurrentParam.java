/*
 * Property adapter that reads and writes the saturationCurrent field of the BJT model attached to
 * a part, found through BjtModel.modelOf.
 */
package circuit.element;

public final class BjtCurrentParam extends DoubleDefaultProperty {

	public BjtCurrentParam(String label, String key, double defaultValue, String category) {
		super(label, key, defaultValue, category);
	}

	@Override
	public Quantity getValue(Part element) {
		return BjtModel.modelOf(element).saturationCurrent;
	}

	@Override
	public void setValue(Part element, Quantity value) {
		BjtModel.modelOf(element).saturationCurrent = value;
	}
}
