/*
 * Holds diode model parameters as Quantity fields on a ModelCard. defineProperties fills a given
 * registry with one adapter per parameter. Each adapter finds the part's card through
 * getDiodeModel and then reads or writes a single field. Four of the adapters are also kept in
 * static fields; the rest are reachable only through the registry's map.
 */
package circuit.element;

public class DiodeModel2 extends ModelCard {
	public Quantity saturationCurrent;
	public Quantity emissionCoefficient;
	public Quantity seriesResistance;
	public Quantity breakdownVoltage;
	public Quantity breakdownCurrent;
	public Quantity junctionCapacitance;
	public Quantity junctionPotential;
	public Quantity gradingCoefficient;
	public Quantity transitTime;

	public static ComponentProperty emissionProperty;
	public static ComponentProperty seriesResistanceProperty;
	public static ComponentProperty breakdownVoltageProperty;
	public static ComponentProperty breakdownCurrentProperty;

	/**
	 * Casts the part to ModelElement and its model to DiodeModel2; any other combination fails
	 * with ClassCastException on first access.
	 */
	public static DiodeModel2 getDiodeModel(Part part) {
		return (DiodeModel2) ((ModelElement) part).getModel();
	}

	/**
	 * Adds nine adapters under their keys and reassigns the four static fields, so after several
	 * calls the statics point to the adapters from the latest registry.
	 */
	public static void defineProperties(PropertyRegistry registry) {

		// Defaults to 1e-14 A and has no static field, so callers reach it through
		// registry.properties by key.
		ElementProperty saturationCurrentProperty = new DoubleDefaultProperty("IS", "A", 1e-14, "saturation Current") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).saturationCurrent;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).saturationCurrent = x;
			}
		};
		registry.properties.put(saturationCurrentProperty.key, saturationCurrentProperty);

		// Emission coefficient is dimensionless, so its unit text is empty; it defaults to 1.
		ComponentProperty emProperty = emissionProperty = new DoubleDefaultProperty("N", "", 1, "emission coefficient") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).emissionCoefficient;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).emissionCoefficient = x;
			}
		};
		registry.properties.put(emProperty.key, emProperty);

		ComponentProperty rsProperty = seriesResistanceProperty = new DoubleDefaultProperty("RS", "Ω", 0, "series resistance") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).seriesResistance;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).seriesResistance = x;
			}
		};
		registry.properties.put(rsProperty.key, rsProperty);

		// A breakdown voltage of positive infinity by default means that, unless it is set, no
		// finite voltage reaches this value.
		ComponentProperty bvProperty = breakdownVoltageProperty = new DoubleDefaultProperty("BV", "V", Double.POSITIVE_INFINITY, "breakdown voltage") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).breakdownVoltage;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).breakdownVoltage = x;
			}
		};
		registry.properties.put(bvProperty.key, bvProperty);

		ComponentProperty ibvProperty = breakdownCurrentProperty = new DoubleDefaultProperty("IBV", "A", 1e-3, "breakdown current") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).breakdownCurrent;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).breakdownCurrent = x;
			}
		};
		registry.properties.put(ibvProperty.key, ibvProperty);

		// The capacitance, junction potential, grading coefficient and transit-time adapters are
		// typed as ElementProperty and kept only in the registry, defaulting to 0 F, 1 V, 0.5 and
		// 0 s.
		ElementProperty cjProperty = new DoubleDefaultProperty("CJO", "F", 0, "zero bias junction capacitance") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).junctionCapacitance;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).junctionCapacitance = x;
			}
		};
		registry.properties.put(cjProperty.key, cjProperty);

		ElementProperty vjProperty = new DoubleDefaultProperty("VJ", "V", 1, "junction potential") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).junctionPotential;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).junctionPotential = x;
			}
		};
		registry.properties.put(vjProperty.key, vjProperty);

		ElementProperty mProperty = new DoubleDefaultProperty("M", "", 0.5, "junction grading coefficient") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).gradingCoefficient;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).gradingCoefficient = x;
			}
		};
		registry.properties.put(mProperty.key, mProperty);

		ElementProperty ttProperty = new DoubleDefaultProperty("TT", "s", 0, "transit time") {

			public Quantity getValue(Part element) {
				return getDiodeModel(element).transitTime;
			}

			public void setValue(Part element, Quantity x) {
				getDiodeModel(element).transitTime = x;
			}
		};
		registry.properties.put(ttProperty.key, ttProperty);
	}

}
