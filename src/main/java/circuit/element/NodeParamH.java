/*
 * Quantity property that reads and writes reverseEmission on the model BjtModel.modelOf returns
 * for a part, with the rest from DoubleDefaultProperty.
 */
package circuit.element;

public final class NodeParamH extends DoubleDefaultProperty {
	@Override public Quantity getValue(Part part) { return BjtModel.modelOf(part).reverseEmission; }
	@Override public void setValue(Part part, Quantity value) { BjtModel.modelOf(part).reverseEmission = value; }

	public NodeParamH(String key, String unit, double defaultValue, String text) { super(key, unit, defaultValue, text); }
}
