/*
 * Defines the ammeter meter part, pairing AnalogElement element data with an RmsAmmeter simulation
 * model.
 */
package app.circuit.parts;

import app.circuit.element.RmsAmmeter;
import circuit.element.AnalogElement;

public class Ammeter extends MeterSymbol implements Measurable {
    public Ammeter() {
        super(new AnalogElement());
        setModel(new RmsAmmeter());
    }

    @Override
    public String getComponentName() {
        return "Ammeter";
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Ammeter";
    }
}
