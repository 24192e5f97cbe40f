/*
 * Model card holding the per-length line constants and the length used by a LossyLine part.
 * registerParams puts five properties into a registry under the keys R, L, G, C and LEN. Each
 * resolves the part's model through getParams on every get and set, so the values live in the
 * model, not in the part. Flag lookups go through the transmission line table in SpiceSimulation.
 */
package circuit.element;

import java.util.Locale;

public class TransmissionLineParams extends ModelCard {

	public Quantity resistance;
	public Quantity inductance;
	public Quantity conductance;
	public Quantity capacitance;
	public Quantity length;


	/**
	 * Throws ClassCastException if the part is not a LossyLine or its model is not a
	 * TransmissionLineParams.
	 */
	public static TransmissionLineParams getParams(Part part) {
		return (TransmissionLineParams)((LossyLine)part).getModel();
	}


	/**
	 * Entries go straight into the registry's map, so an existing entry with the same key is
	 * replaced; only LEN defaults to 1, the others to 0.
	 */
	public static void registerParams(PropertyRegistry properties) {
		ElementProperty resistParam = new DoubleDefaultProperty("R", "Ω", 0, "resistance / length") {
			@Override public Quantity getValue(Part part) { return getParams(part).resistance; }
			@Override public void setValue(Part part, Quantity value) { getParams(part).resistance = value; }
		};
		properties.properties.put(resistParam.key, resistParam);
		ElementProperty inductParam = new DoubleDefaultProperty("L", "H", 0, "inductance / length") {
			@Override public Quantity getValue(Part part) { return getParams(part).inductance; }
			@Override public void setValue(Part part, Quantity value) { getParams(part).inductance = value; }
		};
		properties.properties.put(inductParam.key, inductParam);
		ElementProperty conductParam = new DoubleDefaultProperty("G", "mhos/unit", 0, "conductance / length") {
			@Override public Quantity getValue(Part part) { return getParams(part).conductance; }
			@Override public void setValue(Part part, Quantity value) { getParams(part).conductance = value; }
		};
		properties.properties.put(conductParam.key, conductParam);
		ElementProperty capacitParam = new DoubleDefaultProperty("C", "F", 0, "capacitance / length") {
			@Override public Quantity getValue(Part part) { return getParams(part).capacitance; }
			@Override public void setValue(Part part, Quantity value) { getParams(part).capacitance = value; }
		};
		properties.properties.put(capacitParam.key, capacitParam);
		ElementProperty lengthParam = new DoubleDefaultProperty("LEN", "unit", 1, "length of line") {
			@Override public Quantity getValue(Part part) { return getParams(part).length; }
			@Override public void setValue(Part part, Quantity value) { getParams(part).length = value; }
		};
		properties.properties.put(lengthParam.key, lengthParam);
	}


	/**
	 * numericValue is the reduced number, or the fallback passed to Quantity when the expression
	 * does not reduce to one.
	 */
	@Override public double getInductance() {
		return inductance.numericValue;
	}


	/**
	 * Keys are upper-cased before the lookup, so 'len' and 'LEN' find the same entry.
	 */
	@Override public boolean isFlag(String key) {
		return SpiceSimulation.isFlag(SpiceSimulation.transmissionLineParams.get(key.toUpperCase(Locale.ENGLISH)));
	}

}
