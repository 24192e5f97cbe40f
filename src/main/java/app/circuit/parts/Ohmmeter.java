/*
 * Ohmmeter meter part built on an ohmic component with an ohmmeter model; it draws no polarity,
 * links to Wikipedia and carries the Measurable marker.
 */
package app.circuit.parts;

import circuit.element.OhmicComponent;

public class Ohmmeter extends MeterSymbol implements Measurable {
    public Ohmmeter() {
        super(new OhmicComponent());
        setModel(new app.circuit.element.Ohmmeter());
    }

    @Override
    public boolean hasPolarity() {
        return false;
    }

    @Override
    public String getComponentName() {
        return "Ohmmeter";
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Ohmmeter";
    }
}
