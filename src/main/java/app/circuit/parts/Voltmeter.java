/*
 * Defines the voltmeter meter part, pairing VoltageModel element data with a PowerMeter simulation
 * model.
 */
package app.circuit.parts;

import app.circuit.element.PowerMeter;
import circuit.element.VoltageModel;

public class Voltmeter extends MeterSymbol implements Measurable {
    public Voltmeter() {
        super(new VoltageModel());
        setModel(new PowerMeter());
    }

    @Override
    public String getComponentName() {
        return "Voltmeter";
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Voltmeter";
    }
}
