/*
 * An abstract, labelled part drawn as a four-pin switch symbol: input pins IN- and IN+ on the
 * left, output contacts OUT- and OUT+ on the right, and a lever between the outputs. needsRedraw
 * copies the circuit's conduction ratio into outputLevel and marks the part dirty when that ratio
 * changes. The next draw then swings the lever to match. Any subclass whose element's circuit is
 * not a ConductionRatio will fail in needsRedraw.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.circuit.editor.Pin;
import app.circuit.switches.ConductionRatio;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import circuit.element.Part;

public abstract class OpAmp extends CircuitElement implements Labeled {

	/**
	 * ARROW_X and ARROW_Y are the horizontal and vertical components of a 20-unit lever held at a
	 * fixed angle. They give the open-lever end offset used in draw.
	 */
	public static final float ARROW_X = (float) Math.sin(0.5235987901687622) * 20;
	public static final float ARROW_Y = (float) Math.cos(0.5235987901687622) * 20;

	/**
	 * The ratio last read in needsRedraw. At 0 the lever ends at offset (-ARROW_X, ARROW_Y) from
	 * its pivot, and at 1 it ends at offset (0, 20).
	 */
	public double outputLevel;

	public OpAmp(Part e)  {
		super(e);
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-10, -20, 10, 20);
	}

	@Override
	public void draw(GraphicsSink graphicsSink) {
		graphicsSink.movePenTo(-10, -30);
		graphicsSink.drawLabel(4, "IN-", 20, PinSide.BOTTOM, PinKind.NONE);
		if (this instanceof VoltageControlledSwitchSymbol) {
			graphicsSink.movePenTo(-10, 16f / 3);
			graphicsSink.lineBy(0, -5);
			graphicsSink.moveBy(2.5f, 2.5f);
			graphicsSink.lineBy(-5, 0);
			graphicsSink.movePenTo(-7.5f, -2.8333335f);
			graphicsSink.lineBy(-5, 0);
		} else {
			graphicsSink.movePenTo(-10, -10);
			graphicsSink.lineBy(0, 20);
			graphicsSink.fillTriangle(-13.5f, 2.5f, -6.5f, 2.5f, -10, -2.5f);
		}
		graphicsSink.movePenTo(-10, 30);
		graphicsSink.drawLabel(3, "IN+", 20, PinSide.TOP, PinKind.NONE);
		graphicsSink.movePenTo(10, -30);
		graphicsSink.drawLabel(2, "OUT-", 20, PinSide.BOTTOM, PinKind.NONE);
		graphicsSink.movePenTo(10, 30);
		graphicsSink.drawLabel(1, "OUT+", 20, PinSide.TOP, PinKind.NONE);
		// The lever goes on the simulation layer unless the part is being drawn for editing. The
		// layer is set back to the part layer right after the lever is drawn.
		if (!drawing) {
			graphicsSink.setLayer(PcbLayer.SIMULATION_LAYER);
		}
		// The switch lever swings with the current output level.
		graphicsSink.movePenTo(10, -10);
		// The lever pivots on the OUT- contact at (10, -10). With outputLevel 1 the offset is (0,
		// 20), so the lever lands on the OUT+ disc at (10, 10). With outputLevel 0 it stops short
		// at (10 - ARROW_X, -10 + ARROW_Y).
		graphicsSink.lineBy(-ARROW_X * (float) (1 - outputLevel),
				(20 - ARROW_Y) * (float) outputLevel + ARROW_Y);
		graphicsSink.setLayer(PcbLayer.PART_LAYER);
		graphicsSink.drawDisc(10, -10, Pin.getPinRadius());
		graphicsSink.drawDisc(10, 10, Pin.getPinRadius());

		graphicsSink.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
		graphicsSink.drawText(getLabel(), Pin.getPinRadius() + 10 + 4.6666665f, 4.6666665f);

		graphicsSink.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
		graphicsSink.setLayer(getLayer());
		graphicsSink.drawPropertyValue(elementData.valueProperty(), elementData,
				Pin.getPinRadius() + 10 + 4.6666665f, -4.6666665f);

	}

	@Override
	public boolean needsRedraw() {
		// The element's circuit must be a ConductionRatio here, or the cast throws
		// ClassCastException.
		ConductionRatio conductionRatio = (ConductionRatio) elementData.circuit;
		// Exact double comparison. Any change in the ratio, however small, updates outputLevel and
		// forces a redraw, and the superclass still decides the final answer.
		if (outputLevel != conductionRatio.getRatio()) {
			outputLevel = conductionRatio.getRatio();
			dirty = true;
		}
		return super.needsRedraw();
	}
}
