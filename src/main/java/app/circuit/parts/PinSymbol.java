/*
 * Draws one external pin as a lead with a left-pointing chevron, with the Pin element's property
 * text to its left. The pin number and group are read from the Pin element, and the simulation
 * model is a PinSource.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.Pin;
import app.automaton.Element2;
import app.automaton.PinSource;

public class PinSymbol extends CircuitElement {

	public PinSymbol(String pinLabel, int pin, Pin.Side side, int pinGroup) {
		super(new Pin(pinLabel, pin, side, pinGroup));
		setModel(new PinSource());
	}

	@Override
	public int[] getPinNodes() {
		return Element2.PINS_1;
	}

	public int getPinNumber() {
		return ((Pin) elementData).pinNumber;
	}

	public int getPinGroup() {
		return ((Pin) elementData).unit;
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-10, -5, 0, 5);
	}

	@Override
	public void fillCenter(PointF position) {
		position.x = 0;
		position.y = 0;
	}

	@Override
	public String getComponentName() {
		return "Pin";
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Pinout";
	}

	@Override
	public void draw(GraphicsSink g) {
		// Marks pin 1 10 units to the right, then draws a 20-unit lead to the left. A chevron
		// spans x = -5 to -10, and the text is right-aligned at x = -14.67, just beyond it.
		g.moveBy(10, 0);
		g.markPinPosition(1);
		g.lineBy(-20, 0);
		g.movePenTo(-5, 5);
		g.lineBy(-5, -5);
		g.lineBy(5, -5);
		g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
		g.drawPropertyValue(getOutputPin(), elementData, -14.666666f, 0);
	}

	@Override
	public boolean isSpecial() {
		return true;
	}
}
