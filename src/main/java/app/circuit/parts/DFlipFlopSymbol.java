/*
 * Draws a D flip-flop in the schematic view as a 40-by-80 box with six labelled leads, and in the
 * label view as a small stroked icon with a clock triangle and a D caption. The simulation model
 * is a DffComponent set over an empty ElementGroup. The bounding box stops at ±30, which is
 * halfway along the 20-unit leads that run from ±40 to the body edge at ±20.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ElementGroup;
import app.automaton.cell.DffComponent;
import app.util.PaintUtil;

public class DFlipFlopSymbol extends AbstractGate {

	public DFlipFlopSymbol() {
		super(new ElementGroup());
		setModel(new DffComponent());
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-30, -40, 30, 40);
	}

	@Override
	public String getComponentName() {
		return "DFlipFlop";
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public void draw(GraphicsSink g) {
		// Each lead starts at x = ±40 and is drawn 20 units inward to the body. The first argument
		// is the pin number: D is pin 1, the clock is pin 2, the two control inputs are pins 3 and
		// 5, the inverted output is pin 6 and Q is pin 7.
		g.setDrawPinNames(true);
		g.movePenTo(-40, -10);
		g.drawLabel(1, "D", 20, PinSide.LEFT, PinKind.NONE);
		g.movePenTo(-40, 30);
		g.drawLabel(3, "~PRE", 20, PinSide.LEFT, PinKind.NONE);
		g.movePenTo(-40, 10);
		g.drawLabel(5, "~CLR", 20, PinSide.LEFT, PinKind.NONE);
		g.movePenTo(-40, -30);
		g.drawLabel(2, "", 20, PinSide.LEFT, PinKind.CLOCK);
		g.movePenTo(40, -30);
		g.drawLabel(6, "~Q", 20, PinSide.RIGHT, PinKind.INVERTED);
		g.movePenTo(40, -10);
		g.drawLabel(7, "Q", 20, PinSide.RIGHT, PinKind.NONE);
		
		// The label and the value sit at y = ±44.67, just past the rectangle's edges at ±40.
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 0, 44.666668f);
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawPropertyValue(elementData.valueProperty(), elementData, 0, -44.666668f);

		g.drawRect(
				-20, 40,
				20, -40);
	}
	
	@Override
	public void drawLabel(Canvas canvas, Paint paint) {
		Path path = new Path();
		Paint labelPaint = new Paint(paint);
		PaintUtil.copyScaled(paint, 4, labelPaint);
		labelPaint.setStyle(Paint.Style.STROKE);
		path.addRect(-10, 20, 10, -20, Path.Direction.CW);
		path.moveTo(-20, 10);
		path.lineTo(-10, 10);
		path.moveTo(-20, -10);
		path.lineTo(-10, -10);
		path.moveTo(20, 10);
		path.lineTo(10, 10);
		// clock input triangle
		path.moveTo(-10, -15);
		// The clock triangle's width follows AbstractGate.labelOffset2.
		path.lineTo(AbstractGate.labelOffset2 - 10, -10);
		path.lineTo(-10, -5);
		path.addCircle(15, -10, 5, Path.Direction.CW);
		
		// The canvas is scaled by 4 below, so dividing the text size by 4 keeps glyphs at the
		// caller's size.
		labelPaint.setTextSize(paint.getTextSize() / 4);
		labelPaint.setTypeface(Typeface.SANS_SERIF);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		// The canvas is scaled before it is translated, so position is multiplied by 4 as well.
		// The y axis is flipped only while the path is drawn, which makes path coordinates y-up
		// while leaving the later D text unmirrored.
		canvas.save();
		canvas.scale(4, 4);
		canvas.translate(position.x, position.y);
		canvas.scale(1, -1);
		canvas.drawPath(path, labelPaint);
		canvas.scale(1, -1);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText("D", -5.3333335f, -5.3333335f, labelPaint);
		canvas.restore();
	}
}
