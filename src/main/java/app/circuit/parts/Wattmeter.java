/*
 * Defines the wattmeter meter part, pairing AverageFilter element data with a RectifiedMeter
 * model, and narrows the inherited body box.
 */
package app.circuit.parts;

import android.graphics.RectF;

import app.circuit.element.RectifiedMeter;
import circuit.element.AverageFilter;

public class Wattmeter extends MeterSymbol implements Measurable {
    public Wattmeter() {
        super(new AverageFilter());
        setModel(new RectifiedMeter());
    }

    @Override
    public RectF getBoundingBox() {
        // The box is 10 narrower than the body on each side and spans ±20 vertically.
        return new RectF(-getBodyWidth()/2 +10, -20, getBodyWidth()/2 -10, 20);
    }

    @Override
    public String getComponentName() {
        return "Wattmeter";
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Wattmeter";
    }
}
