/*
 * Quantity property that reads and writes reverseGain on the model BjtModel.modelOf returns for a
 * part, with the rest from DoubleDefaultProperty.
 */
package circuit.element;

public final class NodeParamG extends DoubleDefaultProperty {
	@Override public Quantity getValue(Part part) { return BjtModel.modelOf(part).reverseGain; }
	@Override public void setValue(Part part, Quantity value) { BjtModel.modelOf(part).reverseGain = value; }

	public NodeParamG(String key, String unit, double defaultValue, String text) { super(key, unit, defaultValue, text); }
}
