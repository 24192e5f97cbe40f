/*
 * Defines a small placeholder-style part named "More" that draws three dots. Its element data
 * wraps a circuit.element.Resistor in the app.circuit.element2 Resistor.
 */
package app.circuit.parts;

import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import circuit.element.Resistor;

public class ThreeWayBus extends CircuitElement {

    public ThreeWayBus() {
        super(new app.circuit.element2.Resistor( new Resistor()));
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-2*5, -20, 2*5, 20);
    }

    @Override
    public void draw(GraphicsSink p) {
        // The dots are radius 3, spaced 15 apart, centred on x 0.
        p.drawDisc(-15, 0, 2*1.5f);
        p.drawDisc( 0, 0, 2*1.5f);
        p.drawDisc( 15, 0, 2*1.5f);
    }

    @Override
    public String getComponentName() {
        return "More";
    }
}
