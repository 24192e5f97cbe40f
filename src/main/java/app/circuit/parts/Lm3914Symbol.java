/*
 * Draws an LM3914 bar-graph driver as a tall box with nine leads on each side, each marked with
 * its pin number and named inside the body. The label view shows a small box with four leads per
 * side and six tick marks. The simulation model is a LadderCircuit on a DefaultComponent.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.DefaultComponent;
import app.automaton.rule.LadderCircuit;
import app.util.PaintUtil;

public class Lm3914Symbol extends CircuitElement {

	public Lm3914Symbol() {
		super(new DefaultComponent());
		setModel(new LadderCircuit());
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-50, -90, 50, 90);
	}

	@Override
	public String getComponentName() {
		return "Lm3914";
	}

	@Override
	public void draw(GraphicsSink g) {
		// Leads run from y = -80 to 80 in steps of 20. Left pins count down as 9 - i and right
		// pins count up as i + 10, so i = 0 puts pins 9 and 10 at y = -80, and i = 8 puts pins 1
		// and 18 at y = 80.
		for (int i = 0; i < 9; i++) {
			float y = 20 * i - 80;
			g.movePenTo(-60, y);
			g.markPinPosition(9 - i);
			g.lineBy(10, 0);

			g.movePenTo(60, y);
			g.markPinPosition(i + 10);
			g.lineBy(-10, 0);
		}
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 0, 94.666664f);
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawText("LM3914", 0, -94.666664f);

		// This loop uses the same i as the pin loop, so index i of each array names the lead at y
		// = 20i - 80. On the left MODE is pin 9 and LED1 is pin 1; on the right LED10 is pin 10
		// and LED2 is pin 18.
		for (int i = 0; i < 9; i++) {
			g.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
			g.drawText(
					new String[] { "MODE", "REFADJ", "REFOUT", "RHI", "SIG", "RLO", "V+", "V-",
							"LED1" }[i],
					-45.333332f,
					20 * i - 80);
			g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
			g.drawText(
					new String[] { "LED10", "LED9", "LED8", "LED7", "LED6", "LED5", "LED4", "LED3",
							"LED2" }[i],
					45.333332f,
					20 * i - 80);
		}
		g.drawRect(
				-50, 90,
				50, -90);
	}
	
	@Override
	public void drawLabel(Canvas canvas, Paint paint) {
		Path path = new Path();
		Paint labelPaint = new Paint(paint);
		PaintUtil.copyScaled(paint, 4, labelPaint);
		labelPaint.setStyle(Paint.Style.STROKE);
		path.addRect(-10, 20, 10, -20, Path.Direction.CW);
		// Four lead pairs are drawn, at y = 15, 5, -5 and -15.
		for (int y = 15; y >= -15; y -= 10) {
			path.moveTo(-20, y);
			path.lineTo(-10, y);
			path.moveTo(+20, y);
			path.lineTo(+10, y);
		}
		// bar graph ticks inside the body
		for (int i = 0; i < 6; i++) {
			// Gives six evenly spaced ticks from y = -10.67 to 10.67, about 4.27 apart.
			float y = i * 21.333334f / 5 - 10.666667f;
			path.moveTo(-0.666667f, y);
			path.lineTo(0.666667f, y);
		}
		
		// Scaling before translating multiplies position by 4, and the y flip makes path
		// coordinates y-up.
		canvas.save();
		canvas.scale(4, 4);
		canvas.translate(position.x, position.y);
		canvas.scale(1, -1);
		canvas.drawPath(path, labelPaint);
		canvas.restore();
	}
}
