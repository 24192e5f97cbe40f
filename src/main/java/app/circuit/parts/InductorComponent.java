/*
 * Inductor symbol drawn as three arcs between pins at x=-30 and x=30, with an optional phase dot.
 * The Inductor element data is wrapped in an RlcBranch by createBranch. inductorType controls the
 * diagonal adjuster: PRESET ends in a crossbar and VARIABLE in an arrowhead. It also controls the
 * bounding-box height, the label height, and the type and display names.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.circuit.editor.Pin;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.circuit.element2.RlcBranch;
import app.util.PaintUtil;
import circuit.element.Inductor;

public class InductorComponent extends ColoredComponent {

	/**
	 * atan(5/7) ≈ 0.62 rad is the slope of the adjuster line, which runs from (17.5,-8.5) to
	 * (-17.5,16.5): dy 25 over dx -35.
	 */
	public static final double INDUCTOR_ANGLE = Math.atan(5 / 7f);
	/**
	 * The arrow tip extends the adjuster's lower-left end 3 units further along the same
	 * direction, giving about (-19.94, 18.24).
	 */
	public static final PointF terminalPoint = new PointF(-17.5f - 3 * (float) Math.cos(INDUCTOR_ANGLE), +16.5f + 3 * (float) Math.sin(INDUCTOR_ANGLE));

	@Override
	public void draw(GraphicsSink g) {
		PinKind negated = PinKind.NONE;
		g.moveBy(-30, 0);
		g.drawPinLabel(labelFor(1), 1, "", 15, PinSide.LEFT, negated);
		g.movePenTo(-0.5f * 30, 0);
		// Each pass draws a 2.5-unit riser at x=-15, -5 and 5. The lines after the loop add the
		// riser at x=15, so both leads reach the arc baseline y=2.5 before the pen moves on to pin
		// 2 at x=30.
		for (int i = 0; i < 3; ++i) {
			g.lineBy(0, 5 / 2f);
			g.moveBy(10, -5 / 2f);
		}
		g.moveBy(0, 5 / 2f);
		g.lineBy(0, -5 / 2f);
		g.moveBy(30 / 2f, 0);
		g.drawPinLabel(labelFor(2), 2, "", 15, PinSide.RIGHT, negated);
		for (int i = 0; i < 3; ++i) {
			// The arc centres fall at x=-10, 0 and 10, each with radius 5, so the three
			// half-circles exactly span x=-15 to 15.
			float centerx = -0.5f * 30 + (i * 2 + 1) * 5;
			g.drawArc(centerx - 5, +15 / 2f, centerx + 5, -5 / 2f, 0, 180);
		}

		float radius = Pin.getPinRadius();
		float s2 = -14 / 3f;
		// The disc is the phase dot, drawn only while drawPhaseDot is enabled.
		if (((Inductor) elementData).drawPhaseDot.enabled) {
			// The dot is offset by its own radius so its edge, not its centre, sits at (-25.33,
			// -14/3).
			g.drawDisc(-25.333334f + radius, -14 / 3f - radius, radius);
		}

		if (((Inductor) elementData).inductorType != InductorType.FIXED) {
			g.movePenTo(17.5f, -8.5f);
			g.lineBy(-35, 25);
			float angle3 = 6;
			// These two opposite offsets rotate the arrowhead's base corners either side of the
			// diagonal.
			double angle2a = -0.4363323129985824;
			double angle2b = +0.4363323129985824;
			if (((Inductor) elementData).inductorType == InductorType.VARIABLE) {
				double alpha = INDUCTOR_ANGLE;
				// The corners lie 6 units back from the tip, in direction (cos, -sin), which
				// points up the diagonal toward (17.5,-8.5), so the filled triangle points outward
				// at the tip.
				float alpha1 = +(float) (angle3 * Math.cos(alpha + angle2a));
				float alpha2 = -(float) (angle3 * Math.sin(alpha + angle2a));
				float beta1 = +(float) (angle3 * Math.cos(alpha + angle2b));
				float beta2 = -(float) (angle3 * Math.sin(alpha + angle2b));
				float controlX = terminalPoint.x;
				float controlY = terminalPoint.y;
				g.fillTriangle(controlX + alpha1, controlY + alpha2, terminalPoint.x, terminalPoint.y, controlX + beta1,
						controlY + beta2);
			} else {
				float angle1 = 3f;
				// Adding and subtracting π/2 gives a 6-unit crossbar perpendicular to the
				// diagonal, centred on its lower-left end (-17.5,16.5).
				float arrowOffsetX1 = +(float) (angle1 * Math.cos(INDUCTOR_ANGLE - Math.PI / 2));
				float arrowOffsetY1 = -(float) (angle1 * Math.sin(INDUCTOR_ANGLE - Math.PI / 2));
				float arrowOffsetX2 = +(float) (angle1 * Math.cos(INDUCTOR_ANGLE + Math.PI / 2));
				float arrowOffsetY2 = -(float) (angle1 * Math.sin(INDUCTOR_ANGLE + Math.PI / 2));
				g.movePenTo(arrowOffsetX1 + -17.5f, arrowOffsetY1 + +16.5f);
				g.drawLineTo(arrowOffsetX2 + -17.5f, arrowOffsetY2 + +16.5f);
			}
		}

		// the label sits higher when the adjuster line is drawn
		if (((Inductor) elementData).inductorType != InductorType.FIXED) {
			s2 = -17 / 2f;
		}
		g.setVerticalText(true);
		g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), -7 / 3f, s2);
		g.setLayer(getLayer());
		g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.TOP);
		g.drawPropertyValue(getOutputPin(), elementData, +7 / 3f, s2);
	}

	@Override
	public String getComponentName() {
		return "Inductor";
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Inductor";
	}

	public enum InductorType {
		FIXED, PRESET, VARIABLE;
	}

	@Override
	public RectF getBoundingBox() {
		// FIXED gets a 15-unit height. Other types get 33, so the box reaches y=±16.5 and covers
		// the diagonal's end at y=16.5.
		float alpha = (((Inductor) elementData).inductorType == InductorType.FIXED) ? 15 : 33;
		return new RectF(-20, 0 - alpha / 2, 20, 0 + alpha / 2);
	}

	@Override
	public String getTypeName() {
		switch (((Inductor) elementData).inductorType) {
			case FIXED:
				return "Inductor";
			case PRESET:
				return "PresetInductor";
			case VARIABLE:
				return "VarInductor";
			default:
				throw new AssertionError();
		}
	}

	@Override
	public String getDisplayName() {
		// For example, a PRESET inductor gives "Inductor, Preset, " followed by getValue().
		switch (((Inductor) elementData).inductorType) {
			case FIXED:
				return PaintUtil.newBuilder("Inductor").append(", ").append(getValue()).toString();
			case PRESET:
				return PaintUtil.newBuilder("Inductor").append(", Preset, ").append(getValue()).toString();
			case VARIABLE:
				return PaintUtil.newBuilder("Inductor").append(", Variable, ").append(getValue()).toString();
			default:
				throw new AssertionError();
		}
	}

	public InductorComponent(double inductance) {
		super(createBranch(inductance));
	}

	/**
	 * The inductance is set on the Inductor before it is wrapped, and the constructor passes the
	 * resulting branch to ColoredComponent.
	 */
	private static RlcBranch createBranch(double inductance) {
		Inductor inductor = new Inductor();
		inductor.setInductance(inductance);
		return new RlcBranch(inductor);
	}

}
