/*
 * Property adapter that reads and writes the gmValue field of the object returned by
 * MosfetParams.solverOf for a part; the constructor passes its arguments straight to
 * DoubleDefaultProperty.
 */
package circuit.element;

public final class ValueParam extends DoubleDefaultProperty {

	public ValueParam(String key, String unit, double defaultValue, String label) {
		super(key, unit, defaultValue, label);
	}

	@Override
	public Quantity getValue(Part element) {
		return MosfetParams.solverOf(element).gmValue;
	}

	@Override
	public void setValue(Part element, Quantity value) {
		MosfetParams.solverOf(element).gmValue = value;
	}
}
