/*
 * Draws a 74HC161 counter as a rectangle with pins on both sides. Pin numbers and label text come
 * from four parallel nine-row arrays, spaced 20 apart from y = 80 downward. drawLabel separately
 * draws a small icon straight onto a Canvas at this symbol's position.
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
import app.automaton.rule.Sn74hc161Renderer;
import app.util.PaintUtil;

public class Sn74hc161Symbol extends AbstractGate {

	public Sn74hc161Symbol() {
		super(new ElementGroup());
		setModel(new Sn74hc161Renderer());
	}

	@Override
	public void draw(GraphicsSink g) {
		String[] leftLabels = new String[]
				{
						"~CLR",
						"~LOAD",
						"ENT",
						"ENP",
						null,
						"A",
						"B",
						"C",
						"D",
				};

		String[] rightLabels = new String[]
				{
						null,
						null,
						"RCO",
						null,
						null,
						"QA",
						"QB",
						"QC",
						"QD",
				};

		// Pin numbers pair row by row with leftLabels; the row with a null label still gets pin 2
		// as a lead without text.
		int[] leftPins = new int[]
				{
						1,
						9,
						10,
						7,
						2,
						3,
						4,
						5,
						6,
				};

		// Zero marks a row with no right-hand pin, so the loop skips it.
		int[] rightPins = new int[]
				{
						0,
						0,
						15,
						0,
						0,
						14,
						13,
						12,
						11
				};

		// Row i sits at y = 80 - 20i, so the nine rows run from 80 to -80 inside the body's ±100
		// height.
		for (int i = 0; i != 9; i++) {
			if (leftPins[i] != 0) {
				g.movePenTo(-40, 80 - i * 20);
				g.markPinPosition(leftPins[i]);
				g.lineBy(10f, 0);
			}

			if (rightPins[i] != 0) {
				g.movePenTo(40, 80 - i * 20);
				g.markPinPosition(rightPins[i]);
				g.lineBy(-10f, 0);
			}
		}

		// A wedge from the left edge, labelOffset2 wide and 10 tall, centered on y = 0.
		g.movePenTo(-30f, -5f);
		g.lineBy(labelOffset2, 5f);
		g.lineBy(-labelOffset2, 5f);

		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 0, 104.666664f);

		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawText("CTR", 0, 95.333336f);

		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawText("74HC161", 0, -104.666664f);

		for (int i = 0; i != 9; i++) {
			if (leftLabels[i] != null) {
				g.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
				g.drawText(leftLabels[i], -25.333334f,
						80 - i * 20);
			}

			if (rightLabels[i] != null) {
				g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
				g.drawText(rightLabels[i], 25.333334f,
						80 - i * 20);
			}
		}

		g.drawRect(-30f, 100f,
				30f, -100f);
	}

	@Override
	public void drawLabel(Canvas c, Paint p) {
		Path path = new Path();
		Paint p2 = new Paint(p);

		PaintUtil.scaleStrokeWidth(p, 4f, p2);
		p2.setStyle(Paint.Style.STROKE);

		path.addRect(-10, 20,
				10, -20,
				Path.Direction.CW);

		// Four leads per side at y = 15, 5, -5 and -15.
		for (int yp = 15; yp >= -15; yp -= 10) {
			path.moveTo(-20, yp);
			path.lineTo(-10, yp);

			path.moveTo(20, yp);
			path.lineTo(10, yp);
		}

		p2.setTextSize(p.getTextSize() / 4f);
		p2.setTypeface(Typeface.SANS_SERIF);
		p2.setTextAlign(Paint.Align.CENTER);

		// The canvas is scaled by 4, moved to the symbol position and flipped in y for the path;
		// it is flipped back before the text so the glyphs stay upright.
		c.save();
		c.scale(4, 4);
		c.translate(this.position.x, this.position.y);
		c.scale(1, -1);
		c.drawPath(path, p2);

		c.scale(1, -1);
		p2.setStyle(Paint.Style.FILL);
		c.drawText("4", 0, -1.1666667f, p2);
		c.drawText("CTR", 0, 5.833333f, p2);
		c.restore();
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-30f, -100f,
				30f, 100f);
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public String getComponentName() {
		return "Sn74hc161";
	}
}
