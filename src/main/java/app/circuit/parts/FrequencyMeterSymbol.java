/*
 * Sets up a frequency meter symbol on a FrequencyModel part, simulated by a HarmonicAnalyzer built
 * with argument 1, without polarity and shown to a precision of 7.
 */
package app.circuit.parts;

import circuit.element.FrequencyModel;
import app.circuit.element.HarmonicAnalyzer;

public class FrequencyMeterSymbol extends MeterSymbol implements Measurable {

	public FrequencyMeterSymbol() {
		super(new FrequencyModel());
		setModel(new HarmonicAnalyzer(1));
	}

	@Override
	public boolean hasPolarity() {
		return false;
	}

	@Override
	public int getPrecision() {
		return 7;
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Frequency_meter";
	}

	@Override
	public String getComponentName() {
		return "FrequencyMeter";
	}
}
