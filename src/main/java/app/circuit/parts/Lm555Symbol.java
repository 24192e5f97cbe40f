/*
 * Draws a 555 timer as an 80-by-100 box with eight numbered leads, pin names just inside the
 * edges, and the label and part name centred. The label view shows a small icon with four leads
 * per side and the caption 555. The simulation model is a ShiftCircuit on a DefaultComponent.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.DefaultComponent;
import app.automaton.rule.ShiftCircuit;
import app.util.PaintUtil;

public class Lm555Symbol extends CircuitElement {

	public Lm555Symbol() {
		super(new DefaultComponent());
		setModel(new ShiftCircuit());
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-40, -50, 40, 50);
	}

	@Override
	public String getComponentName() {
		return "Lm555";
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public void draw(GraphicsSink g) {
		// Each lead starts 10 units outside the body and is drawn inward to its edge. Pins 7, 2
		// and 6 are on the left, 5 and 3 on the right, pin 1 at the middle of the y = -50 edge,
		// and pins 4 and 8 at x = -20 and 20 on the y = 50 edge.
		g.movePenTo(-50, 30);
		g.markPinPosition(7);
		g.lineBy(10, 0);

		g.movePenTo(-50, 0);
		g.markPinPosition(2);
		g.lineBy(10, 0);

		g.movePenTo(-50, -30);
		g.markPinPosition(6);
		g.lineBy(10, 0);

		g.movePenTo(50, -30);
		g.markPinPosition(5);
		g.lineBy(-10, 0);

		g.movePenTo(50, 0);
		g.markPinPosition(3);
		g.lineBy(-10, 0);

		g.movePenTo(0, -60);
		g.markPinPosition(1);
		g.lineBy(0, 10);

		g.movePenTo(-20, 60);
		g.markPinPosition(4);
		g.lineBy(0, -10);

		g.movePenTo(20, 60);
		g.markPinPosition(8);
		g.lineBy(0, -10);

		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
		g.drawText(getLabel(), 0, 15);
		g.drawText("555", 0, -15);

		// Each name is drawn at the y of its lead, 4.67 units inside the body edge.
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
		g.drawText("DIS", -35.333332f, 30);
		g.drawText("TRG", -35.333332f, 0);
		g.drawText("THR", -35.333332f, -30);

		g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
		g.drawText("CTL", 35.333332f, -30);
		g.drawText("OUT", 35.333332f, 0);

		// GND sits over pin 1, and ~R and VCC sit over pins 4 and 8 at the same x as their leads.
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		g.drawText("GND", 0, -45.333332f);
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawText("~R", -20, 45.333332f);
		g.drawText("VCC", 20, 45.333332f);

		g.drawRect(
				-40, 50,
				40, -50);
	}
	
	@Override
	public void drawLabel(Canvas canvas, Paint paint) {
		Path path = new Path();
		Paint labelPaint = new Paint(paint);
		PaintUtil.copyScaled(paint, 4, labelPaint);
		labelPaint.setStyle(Paint.Style.STROKE);
		path.addRect(-10, 20, 10, -20, Path.Direction.CW);
		// Four lead pairs are drawn, at y = 15, 5, -5 and -15, on each side of the 20-by-40 body.
		for (int y = 15; y >= -15; y -= 10) {
			path.moveTo(-20, y);
			path.lineTo(-10, y);
			path.moveTo(+20, y);
			path.lineTo(+10, y);
		}
		
		// The text size is divided by 4 to cancel the 4x canvas scale that follows.
		labelPaint.setTextSize(paint.getTextSize() / 4);
		labelPaint.setTypeface(Typeface.SANS_SERIF);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		canvas.save();
		canvas.scale(4, 4);
		canvas.translate(position.x, position.y);
		canvas.scale(1, -1);
		canvas.drawPath(path, labelPaint);
		// The y flip is undone before the caption is drawn, so 555 is not mirrored.
		canvas.scale(1, -1);
		labelPaint.setStyle(Paint.Style.FILL);
		canvas.drawText("555", 0, 2.3333333f, labelPaint);
		canvas.restore();
	}
}
