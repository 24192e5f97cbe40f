/*
 * Base for symbols drawn as a triangle with two inputs, an output and optional supply pins.
 * Subclasses supply the output and supply pin numbers and say whether supply pins exist. The
 * constructor derives the body size and lead offsets from hasSupplyPins, and draw, getBoundingBox
 * and drawLabel all read those fields.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.VerticalAlign;
import circuit.element.FivePinElement;

public abstract class OpAmpSymbol extends AbstractSimulatedPart {
	public float bodyHeight;
	public float bodyWidth;
	public final float pinSpacing, halfPinSpacing, labelOffset4;

	/**
	 * hasSupplyPins is called from this constructor before any subclass fields are set, so it must
	 * not depend on them. With supply pins the body is 120 high and 140 wide, pinSpacing is 100,
	 * halfPinSpacing is 50 and labelOffset4 is 60 - 25 - 10 = 25. Without them the values are 80,
	 * 120, 80 and 40.
	 */
	public OpAmpSymbol(FivePinElement part) {
		super(part);
		bodyHeight = hasSupplyPins() ? 120 : 80;
		bodyWidth = hasSupplyPins() ? 140 : 120;
		pinSpacing = bodyWidth - 40;
		halfPinSpacing = pinSpacing / 2;
		labelOffset4 = bodyHeight / 2 - halfPinSpacing / 2 - 10;
	}

	public abstract int getOutputPin2();

	public abstract int getPositivePin();

	public abstract int getNegativePin();

	public abstract boolean hasSupplyPins();

	@Override
	public void draw(GraphicsSink g) {
		g.setDrawPinNumbers(true);
		g.setDrawPinNames(true);
		g.movePenTo(-bodyWidth / 2, 20);
		g.drawPinLabel(labelFor(1), 1, "+", 20, PinSide.LEFT, PinKind.NONE);
		g.movePenTo(-bodyWidth / 2, -20);
		g.drawPinLabel(labelFor(2), 2, "-", 20, PinSide.LEFT, PinKind.NONE);
		g.movePenTo(bodyWidth / 2, 0);
		g.drawPinLabel(labelFor(getOutputPin2()), getOutputPin2(), "", 20, PinSide.RIGHT, PinKind.NONE);
		if (hasSupplyPins()) {
			// Supply leads start on the body edge at x = -20, y = ±60, and run 25 units to y =
			// ±35. That is exactly where the triangle's slanted sides cross x = -20: 50 × 70 / 100
			// = 35.
			g.movePenTo(-20, bodyHeight / 2);
			g.drawPinLabel(labelFor(getPositivePin()), getPositivePin(), "V+", labelOffset4, PinSide.TOP, PinKind.NONE);
			g.movePenTo(-20, -bodyHeight / 2);
			g.drawPinLabel(labelFor(getNegativePin()), getNegativePin(), "V-", labelOffset4, PinSide.BOTTOM, PinKind.NONE);
		}
		// The triangle's apex at x = pinSpacing / 2 meets the output lead, and its base at
		// -pinSpacing / 2 meets the 20-unit input leads coming in from ±bodyWidth / 2.
		g.movePenTo(pinSpacing / 2, 0);
		g.drawLineTo(-pinSpacing / 2, -halfPinSpacing);
		g.drawLineTo(-pinSpacing / 2, +halfPinSpacing);
		g.drawLineTo(pinSpacing / 2, 0);
		// The fill is transparent while the drawing flag is set and translucent otherwise.
		g.fillPath(drawing ? Opacity.TRANSPARENT : Opacity.TRANSLUCENT);
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 0, halfPinSpacing / 2 + 4.6666665f);
		g.setLayer(getLayer());
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
		g.drawPropertyValue(elementData.valueProperty(), elementData, 0, -halfPinSpacing / 2 - 4.6666665f);
	}

	@Override
	public RectF getBoundingBox() {
		if (hasSupplyPins()) {
			return new RectF(
					0 - bodyWidth / 2 + 10, 0 - bodyHeight / 2 + 2,
					bodyWidth / 2 + 0 - 10, bodyHeight / 2 + 0 - 2);
		}
		return new RectF(
				0 - bodyWidth / 2 + 10, 0 - bodyHeight / 2,
				bodyWidth / 2 + 0 - 10, bodyHeight / 2 + 0);
	}

	@Override
	public void drawLabel(Canvas canvas, Paint paint) {
		// Position and stroke width are both divided by SCALE to offset the 0.33 canvas scale
		// before the superclass draws.
		final float SCALE = 0.33f;
		translate(position.x / SCALE, position.y / SCALE);
		canvas.scale(SCALE, SCALE);
		paint.setStrokeWidth(paint.getStrokeWidth() / SCALE);
		super.drawLabel(canvas, paint);
	}
}
