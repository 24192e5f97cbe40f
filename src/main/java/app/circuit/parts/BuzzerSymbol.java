/*
 * Draws a two-pin buzzer symbol. It is backed by a voltage-source part switched to
 * function-generator mode, with a BuzzerElement as its simulation model. draw places the labelled
 * pins, a vertical bar, a half-circle body, a small plus mark, the label, and the live value on
 * the simulation layer. needsRedraw compares that value's display text with lastText to decide
 * whether the symbol becomes dirty.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.util.PreconditionUtils;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import circuit.element.Part;
import circuit.element.SourceElement;
import circuit.element.VoltageSource3;
import app.sim.element.BuzzerElement;

import com.taldavan.circuitsafari.FullscreenActivity;

public class BuzzerSymbol extends ColoredComponent {

	/**
	 * Worked: sqrt(1 - 0.25) * 20 ≈ 17.32, so bodyOffset ≈ 22.68; it sets the pin-label distance
	 * in draw and shifts the plus mark.
	 */
	public final static float bodyOffset = 40f
			- (float) Math.sqrt(1 - Math.pow(0.5, 2)) * 20f;

	public String lastText = "";

	public BuzzerSymbol() {
		super(createPart());
		setModel(new BuzzerElement());
	}

	private static Part createPart() {
		Part part = new VoltageSource3();
		part.applyDefaults();
		SourceElement.modeProperty.apply(part, "FUNCTION_GENERATOR");

		return part;
	}

	@Override
	public void draw(GraphicsSink g) {
		g.movePenTo(-20f, 10f);
		g.drawLabel(1, "+", bodyOffset, PinSide.LEFT, PinKind.NONE);

		g.movePenTo(-20f, -10f);
		g.drawLabel(2, "-", bodyOffset, PinSide.LEFT, PinKind.NONE);
		// The circuit view's stroke width lengthens the bar by an eighth of it at each end, so the
		// check guards the dereference of the activity instance.
		PreconditionUtils.checkState(FullscreenActivity.instance != null);
		g.movePenTo(20f, 20 + FullscreenActivity.instance.circuitView
				.getPaint().getStrokeWidth() / 4 / 2);
		g.lineBy(0, -2 * (20 + FullscreenActivity.instance.circuitView.getPaint().getStrokeWidth() / 4 / 2));

		g.drawArc(0, 20, 40f, -20f, 90, 180);

		g.movePenTo(bodyOffset + -20f - 2.5f, 19.666666f);
		g.lineBy(0, -5f);
		g.moveBy(2.5f, 2.5f);
		g.lineBy(-5f, 0);

		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 24.666666f,
				4f * 7 / 6);

		g.setLayer(PcbLayer.SIMULATION_LAYER);
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
		g.drawPropertyValue(elementData.valueProperty(), elementData,
				24.666666f, -4f * 7 / 6);
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-10f, -20,
				10f, 20);
	}

	@Override
	public boolean needsRedraw() {
		// Caching the last shown text means a change in the displayed value alone sets dirty, so
		// the value drawn on the simulation layer gets refreshed.
		String d = elementData.valueProperty().readDisplayText(elementData);

		if (!lastText.equals(d)) {
			lastText = d;
			dirty = true;
		}

		return super.needsRedraw();
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Buzzer";
	}

	@Override
	public String getComponentName() {
		return "Buzzer";
	}
}
