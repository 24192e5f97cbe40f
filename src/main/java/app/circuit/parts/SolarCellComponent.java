/*
 * Two-pin solar cell symbol with SolarCellModel element data and a VoltageDivider model. It draws
 * one long and one short plate between leads, polarity marks, two incoming ray arrows and an
 * enclosing arc. rotate turns counterclockwise, and the constructor's single clockwise turn sets
 * the starting orientation.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.sim.element.VoltageDivider;
import circuit.element.SolarCellModel;

public class SolarCellComponent extends ColoredComponent {

	public SolarCellComponent() {
		super(new SolarCellModel());
		setModel(new VoltageDivider());
        // rotate() only calls rotateCounterClockwise(), so this call fixes the starting orientation.
        rotateClockwise();
	}

	@Override
	public String getComponentName() {
		return "SolarCell";
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-30, -20, +30, +20);
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Solar_cell";
	}

	@Override
	public void rotate() {
		rotateCounterClockwise();
	}

	/**
	 * sin(π/4)·15.67 ≈ 11.08, so the start is about (-13.58, 8.58). The end is 5 units further
	 * along both axes, at about (-8.58, 13.58).
	 */
	public static final PointF sunRayStart = new PointF((float) Math.sin(Math.PI / 4) * -15.666666f - 2.5f,
			(float) Math.sin(Math.PI / 4) * 15.666666f - 2.5f);
	public static final PointF sunRayEnd = new PointF(sunRayStart.x + 5, sunRayStart.y + 5);

	static {
		// result is unused
		Math.tan(Math.PI / 6);
	}

	@Override
	public void draw(GraphicsSink g) {
		// The 37-unit leads run from the pins at x=-40 and x=+40 to the plates at x=-3 and x=+3.
		int dmax = 37;
		g.movePenTo(-40, 0);
		g.drawLabel(1, "+", dmax, PinSide.LEFT, PinKind.NONE);
		g.movePenTo(-3, 0);
		int dcount = 1;
		float dy = 9;
		// dcount is 1, so one pass draws an 18-unit plate at x=-3 and a 9-unit plate at x=3. The
		// i!=0 step would space further cells 6 units apart.
		for (int i = 0; i < dcount; i++) {
			g.moveBy(0, -dy);
			g.lineBy(0, dy * 2);
			g.moveBy(6, -dy / 2);

			g.lineBy(0, -dy);
			g.moveBy(0, dy / 2);
			if (i != 0)
				g.moveBy(6, 0);
		}
		g.moveBy(dmax, 0);
		g.drawLabel(2, "-", dmax, PinSide.RIGHT, PinKind.NONE);

		float s = -20.833332f;
		float s2 = -14 / 3f;

		// A cross is drawn near the + side at x≈-20.83. A single stroke is drawn near the - side
		// at x≈20.83.
		g.movePenTo(s, s2);
		g.lineBy(0, -5);
		g.moveBy(2.5f, 2.5f);
		g.lineBy(-5, 0);

		s = 20.833332f;
		g.movePenTo(s, s2);
		g.lineBy(0, -5);

		// Each ray starts 2 units off its arrow point and runs 4 units away up-left. The
		// triangles' right-angle corners sit at the ray points, so both arrows point toward the
		// cell.
		g.movePenTo(sunRayStart.x - 2, sunRayStart.y + 2);
		g.lineBy(-4, 4);
		g.movePenTo(sunRayEnd.x - 2, sunRayEnd.y + 2);
		g.lineBy(-4, 4);

		g.fillTriangle(sunRayStart.x, sunRayStart.y, sunRayStart.x - 4, sunRayStart.y, sunRayStart.x, sunRayStart.y + 4);
		g.fillTriangle(sunRayEnd.x, sunRayEnd.y, sunRayEnd.x - 4, sunRayEnd.y, sunRayEnd.x, sunRayEnd.y + 4);

		g.drawArcSegment(0, 0, 13.666666f);
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawText(getLabel(), 0, -18.333332f);
		g.setLayer(getLayer());
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
		// The value starts 14/3 right of the second ray, near x≈-3.92, at y≈18.33, opposite the
		// label at y≈-18.33.
		g.drawPropertyValue(getOutputPin(), elementData, sunRayEnd.x + 14 / 3f, 18.333332f);
	}
}
