/*
 * A summing/gain part whose size, pins and symbol all depend on the SummingGain element's input
 * count and gains. getHeight and getWidth pick one of three shapes, and getBoundingBox and draw
 * both build on them, so these conditions must stay in step with the branches in draw. One input
 * is drawn as a gain triangle. Two inputs with unit gains of (1,1), (-1,1) or (1,-1) are drawn as
 * a circled sum node. Every other case is a box with one labelled pin and gain text per input.
 * drawLabel draws a small triangle icon with a "G" for single-input parts and otherwise uses the
 * inherited label.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.tasks.TextUtil;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import b.d.a.l7.xspice.SummerBlock;
import circuit.element.SummingGain;
import app.util.PaintUtil;

public class Summer extends CircuitElement {

	public static final float ARROW_SPREAD_Y = (float) (16 * Math.sin(0.4363323129985824));
	public static final float ARROW_SPREAD_X = (float) (8 * Math.cos(0.4363323129985824));

	/**
	 * Height follows the same three-way split as draw. One input gives 60. A two-input unit-gain
	 * node also gives 60. Any other case gives 20 per input, so 4 inputs give 80.
	 */
	public float getHeight() {
		if (((SummingGain) elementData).inputCount == 1) {
			return 60;
		}
		// Both gains must be exactly +1 or -1, but not both -1. This admits only (1,1), (-1,1) and
		// (1,-1), the same cases draw renders as a circle.
		if (((SummingGain) elementData).inputCount == 2 &&
				Math.abs(((SummingGain) elementData).getGainValue(0)) == 1 &&
				Math.abs(((SummingGain) elementData).getGainValue(1)) == 1 &&
				(((SummingGain) elementData).getGainValue(0) != -1 ||
						((SummingGain) elementData).getGainValue(1) != -1)) {
			return 60;
		}
		return ((SummingGain) elementData).inputCount * 20;
	}

	/**
	 * Width for the same three cases: 100 for the gain triangle, 60 for the circled node, and 220
	 * for the general box regardless of input count.
	 */
	public float getWidth() {
		if (((SummingGain) elementData).inputCount == 1) {
			return 100;
		}
		if (((SummingGain) elementData).inputCount == 2 &&
				Math.abs(((SummingGain) elementData).getGainValue(0)) == 1 &&
				Math.abs(((SummingGain) elementData).getGainValue(1)) == 1 &&
				(((SummingGain) elementData).getGainValue(0) != -1 ||
						((SummingGain) elementData).getGainValue(1) != -1)) {
			return 60;
		}
		return 220;
	}

	public Summer() {
		super(new SummingGain());
		setModel(new SummerBlock());
	}

	@Override
	public RectF getBoundingBox() {
		// The bounding box is the drawn size less 10 on each side. For example, a circled node of
		// 60 by 60 gives RectF(-20, -20, 20, 20), and a three-input box of 220 by 60 gives
		// RectF(-100, -20, 100, 20).
		float w = getWidth() / 2 - 10;
		float h = getHeight() / 2 - 10;
		return new RectF(0 - w, 0 - h, 0 + w, 0 + h);
	}

	@Override
	public void draw(GraphicsSink graphicsSink) {
		graphicsSink.setDrawPinNames(false);
		// gap is half the text size. It separates the label from the property value drawn below
		// it.
		float gap = graphicsSink.getTextPaint().getTextSize() / 4 / 0.5f;
		if (((SummingGain) elementData).inputCount == 1) {
			// Single input: drawn as a gain triangle.
			graphicsSink.movePenTo(getWidth() / 2, 0);
			graphicsSink.drawLabel(1, "", 20, PinSide.RIGHT, PinKind.NONE);
			graphicsSink.movePenTo(-getWidth() / 2, 0);
			graphicsSink.drawLabel(2, "", 20, PinSide.LEFT, PinKind.NONE);
			graphicsSink.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
			graphicsSink.drawText(getLabel(), -10, -getHeight() / 2);
			graphicsSink.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
			graphicsSink.drawPropertyValue(elementData.valueProperty(), elementData, -10, getHeight() / 2);
			// The triangle's apex sits 20 inside the right pin end and its base 20 inside the left
			// pin end. With width 100 and height 60 this is apex (30, 0) and base corners (-30,
			// -30) and (-30, 30).
			graphicsSink.drawTriangle(
					getWidth() / 2 - 20, 0,
					-getWidth() / 2 + 20, -getHeight() / 2,
					-getWidth() / 2 + 20, getHeight() / 2);
			// A small filled arrowhead marks where the input lead meets the triangle's base. The
			// same shape is reused below for the circle and box inputs.
			graphicsSink.fillTriangle(
					-getWidth() / 2 + 20, 0,
					-getWidth() / 2 + 20 - ARROW_SPREAD_X, -ARROW_SPREAD_Y / 2,
					-getWidth() / 2 + 20 - ARROW_SPREAD_X, +ARROW_SPREAD_Y / 2);
			graphicsSink.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
			graphicsSink.drawBaselineText("GAIN", -getWidth() / 2 + 20 + 4.6666665f, 0);
		} else if (((SummingGain) elementData).inputCount == 2 &&
				((((SummingGain) elementData).getGainValue(0) == 1 &&
						((SummingGain) elementData).getGainValue(1) == 1) ||
				(((SummingGain) elementData).getGainValue(0) == -1 &&
						((SummingGain) elementData).getGainValue(1) == 1) ||
				(((SummingGain) elementData).getGainValue(0) == 1 &&
						((SummingGain) elementData).getGainValue(1) == -1))) {
			// Two unit-gain inputs: drawn as a circled sum or difference node.
			graphicsSink.movePenTo(getWidth() / 2, 0);
			graphicsSink.drawLabel(1, "", 20, PinSide.RIGHT, PinKind.NONE);
			graphicsSink.movePenTo(-getWidth() / 2, 0);
			graphicsSink.drawLabel(2, "", 20, PinSide.LEFT, PinKind.NONE);
			graphicsSink.movePenTo(0, -getHeight() / 2);
			graphicsSink.drawLabel(3, "", 20, PinSide.BOTTOM, PinKind.NONE);
			graphicsSink.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
			if (((SummingGain) elementData).getGainValue(0) == 1 &&
					((SummingGain) elementData).getGainValue(1) == 1) {
				graphicsSink.drawBaselineText("+", 0, 0);
			} else {
				graphicsSink.drawBaselineText("-", 0, 0);
				// For a difference node, short strokes near the two input pins mark the signs. The
				// input whose gain is +1 gets an extra vertical stroke, turning its mark into a
				// plus.
				graphicsSink.movePenTo(-getWidth() / 2 + 1 + 5, 7.1666665f);
				graphicsSink.lineBy(-5, 0);
				graphicsSink.movePenTo(-4.6666665f, -getHeight() / 2 + 1 + 2.5f);
				graphicsSink.lineBy(-5, 0);
				// Gain 0 equal to 1 means input 1 (the left pin) is the positive one. Otherwise
				// input 2 (the top pin) is.
				if (((SummingGain) elementData).getGainValue(0) == 1) {
					graphicsSink.movePenTo(-getWidth() / 2 + 1 + 2.5f, 4.6666665f);
				} else {
					graphicsSink.movePenTo(-7.1666665f, -getHeight() / 2 + 1);
				}
				graphicsSink.lineBy(0, 5);
			}
			graphicsSink.drawArcSegment(0, 0, 10);
			graphicsSink.fillTriangle(
					-10, 0,
					-10 - ARROW_SPREAD_X, -ARROW_SPREAD_Y / 2,
					-10 - ARROW_SPREAD_X, +ARROW_SPREAD_Y / 2);
			graphicsSink.fillTriangle(
					0, -10,
					-ARROW_SPREAD_Y / 2, -10 - ARROW_SPREAD_X,
					+ARROW_SPREAD_Y / 2, -10 - ARROW_SPREAD_X);
			// Label and value sit below the circle only when the part is not being drawn for
			// editing.
			if (!drawing) {
				graphicsSink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
				graphicsSink.drawText(getLabel(), 0, 14.666666f);
				graphicsSink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
				graphicsSink.drawPropertyValue(elementData.valueProperty(), elementData, 0, gap + 14.666666f);
			}
		} else {
			// General case: a box with one labelled input per gain.
			graphicsSink.setDrawPinNames(true);
			graphicsSink.drawRect(
					-getWidth() / 2 + 20, getHeight() / 2,
					getWidth() / 2 - 20, -getHeight() / 2);
			graphicsSink.movePenTo(getWidth() / 2, 0);
			graphicsSink.drawLabel(1, "SUM", 20, PinSide.RIGHT, PinKind.NONE);
			for (int i = 0; i < ((SummingGain) elementData).inputCount; i++) {
				// Inputs are spaced 20 apart from the top. For three inputs (height 60) the pin
				// rows are y = 20, 0 and -20.
				float y = getHeight() / 2 - 20 * i - 10;
				graphicsSink.movePenTo(-getWidth() / 2, y);
				graphicsSink.drawLabel(i + 2, "IN" + (i + 1), 20, PinSide.LEFT, PinKind.NONE);
				graphicsSink.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
				String gainText = TextUtil.formatSi(((SummingGain) elementData).getGainValue(i), 4, "V / V");
				// The gain text starts at a fixed column sized for the widest pin name "IN16".
				// This keeps the gains aligned whatever the actual pin names are.
				graphicsSink.drawBaselineText(gainText,
						graphicsSink.getTextPaint().measureText("IN16") * 0.5f + (-getWidth() / 2 + 20 + 14), y);
				graphicsSink.fillTriangle(
						-getWidth() / 2 + 20, y,
						-getWidth() / 2 + 20 - ARROW_SPREAD_X, y - ARROW_SPREAD_Y / 2,
						-getWidth() / 2 + 20 - ARROW_SPREAD_X, ARROW_SPREAD_Y / 2 + y);
			}
			graphicsSink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
			graphicsSink.drawBaselineText("SUMMER", 0, getHeight() / 2 + 4.6666665f);
			graphicsSink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
			graphicsSink.drawText(getLabel(), 0, -getHeight() / 2 - 4.6666665f);
			graphicsSink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
			graphicsSink.drawPropertyValue(elementData.valueProperty(), elementData, 0, getHeight() / 2 + 4.6666665f + gap);
		}
	}

	@Override
	public void drawLabel(Canvas canvas, Paint paint) {
		// Parts with more than one input fall back to the inherited label drawing. Only the gain
		// triangle gets this custom icon.
		if (((SummingGain) elementData).inputCount > 1) {
			super.drawLabel(canvas, paint);
			return;
		}
		Path path = new Path();
		Paint drawingPaint = new Paint(paint);
		float penWidth = 4;
		PaintUtil.scaleStroke(paint, penWidth, drawingPaint);
		drawingPaint.setStyle(Paint.Style.STROKE);
		path.moveTo(-10, 10);
		path.lineTo(10, 0);
		path.lineTo(-10, -10);
		path.close();
		path.moveTo(-2 * 10, 0);
		path.lineTo(-10, 0);
		path.moveTo(2 * 10, 0);
		path.lineTo(10, 0);
		drawingPaint.setTextSize(paint.getTextSize() / 4);
		drawingPaint.setTypeface(Typeface.SANS_SERIF);
		drawingPaint.setTextAlign(Paint.Align.CENTER);
		// The canvas is scaled by the pen width and moved to the part position. y is flipped to
		// draw the path, then flipped back so the "G" is not upside down. restore undoes all of
		// this for the caller.
		canvas.save();
		canvas.scale(penWidth, penWidth);
		canvas.translate(position.x, position.y);
		canvas.scale(+1, -1);
		canvas.drawPath(path, drawingPaint);
		canvas.scale(+1, -1);
		drawingPaint.setStyle(Paint.Style.FILL);
		canvas.drawText("G", -7 * 2f / 3, 4, drawingPaint);
		canvas.restore();
	}

	@Override
	public String getComponentName() {
		return "Summer";
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Electronic_mixer#Additive_mixers";
	}

	@Override
	public boolean isSpecial() {
		return true;
	}
}
