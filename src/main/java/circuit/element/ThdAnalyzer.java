/*
 * Filter element that reports total harmonic distortion as a percentage, with a default range of
 * 100. Its single extra property, the highest harmonic, is built once in the static initializer.
 * That property is registered after the inherited descriptors in each new registry.
 */
package circuit.element;

public class ThdAnalyzer extends ActiveFilterElement {
	public int highestHarmonic;

	public static IntegerParam highestHarmonicProperty;

	
	/**
	 * The static initializer runs before any instance exists, so the adapter passed to register is
	 * always built by then.
	 */
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
									addDescriptors(this);
				register(highestHarmonicProperty);
									
		}};
	}

	public double getDefaultRange() {
		return 100.0;
	}

	public String getUnit() {
		return "% THD";
	}

	static {
		IntegerParam highestHarmonicProperty = ThdAnalyzer.highestHarmonicProperty = new IntegerParam("HighestHarmonic", 100, "highest harmonic") {

			@Override
			public int getValue(Part element) {
				return ((ThdAnalyzer) element).highestHarmonic;
			}

			@Override
			public void setValue(Part element, int x) {
				// Rejects values outside 1..1000 with NumberFormatException and leaves the field
				// as it was.
				if (x<1 || x>1000)
					throw new NumberFormatException();
				((ThdAnalyzer) element).highestHarmonic = x;
			}
		};highestHarmonicProperty.minValue = 1;highestHarmonicProperty.maxValue = 1000;
	}

}
