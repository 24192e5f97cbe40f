/*
 * Draws a switch with throwCount rows, simulated by a ResistorLadder. Each row has a left and a
 * right pin joined by a contact, straight when isClosed is true and slanted otherwise. Rows are 20
 * apart and centered on y = 0. getPinNodes lists pins 1 to 2 * throwCount, matching the numbering
 * draw uses.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.circuit.editor.Pin;
import circuit.element.PoleCountModel;
import app.circuit.element2.ResistorLadder;

public class SwitchSymbol extends SwitchComponent {

	/**
	 * Worked: these give about 17.32 and 10, so an open contact from x = -10 ends near x = 7.32,
	 * 10 above the row.
	 */
	public static final float pinSlant = (float) Math.cos(0.5235987901687622) * 20f;
	public static final float halfPinSpan = (float) Math.sin(0.5235987901687622) * 20f;

	public SwitchSymbol() {
		setModel(new ResistorLadder());
	}

	public float getBodyHeight() {
		return 2 * halfPinSpan + (((PoleCountModel) elementData).throwCount - 1) * 20f;
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(-20f, 0 - getBodyHeight() / 2,
				20f, 0 + getBodyHeight() / 2);
	}

	@Override
	public void draw(GraphicsSink g) {
		int poles = ((PoleCountModel) elementData).throwCount;
		for (int i = 0; i < poles; i++) {
			// Worked with three rows: y is -20, 0 and 20; row i gets pin 2i + 1 on the left and 2i
			// + 2 on the right.
			float y = i * 20f - (poles - 1) * 20f / 2;

			g.movePenTo(-30f, y);

			int pinNumber = i * 2;
			pinNumber++;
			g.drawPinLabel(labelFor(pinNumber), pinNumber,
					"", 20f, PinSide.LEFT, PinKind.NONE);

			g.movePenTo(30f, y);

			pinNumber++;
			g.drawPinLabel(labelFor(pinNumber), pinNumber,
					"", 20f, PinSide.RIGHT, PinKind.NONE);

			g.movePenTo(-10f, y);

			if (isClosed())
				g.lineBy(20f, 0.0f);
			else
				g.lineBy(pinSlant, halfPinSpan);

			g.drawDisc(-10f, y, Pin.getPinRadius());
			g.drawDisc(10f, y, Pin.getPinRadius());
		}

		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		g.drawText(getLabel(), 0, -Pin.getPinRadius() - 4f * 7 / 6 - (poles - 1) * 20f / 2);
	}

	@Override
	public int[] getPinNodes() {
		int poles = ((PoleCountModel) elementData).throwCount;
		int[] pinNodes = new int[poles * 2];

		for (int i = 0; i < pinNodes.length; i++)
			pinNodes[i] = i + 1;

		return pinNodes;
	}

	@Override
	public String getComponentName() {
		return "SingleThrowSwitch";
	}
}
