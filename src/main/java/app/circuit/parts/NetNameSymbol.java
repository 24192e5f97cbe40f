/*
 * Draws a net-name marker whose shape depends on state. While drawing is set it shows plain
 * centered text; an open net gets a grid-snapped labelled stub with a second pin; any other net
 * gets an arrow-shaped flag ending at pin 1 at the origin. draw also replaces bounds2, so
 * getBoundingBox reports the shape of the last draw.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.NetElement;
import app.automaton.Node;

public class NetNameSymbol extends CircuitElement {
	static {
		new Rect();
	}

	/**
	 * Bounds used until draw first runs the open or flag case.
	 */
	public RectF bounds2 = new RectF(-4, 4, 4, -4);

	public NetNameSymbol(String name) {
		super(new NetElement());
		setModel(new Node(name, true));
	}


	@Override
	public void fillCenter(PointF position) {
		position.set(0, 0);
	}

	@Override
	public String getComponentName() {
		return "NetName";
	}

	@Override
	public String getHelpPath() {
		return "help/net_name.html";
	}

	@Override
	public String getTypeName() {
		return ((NetElement) elementData).netName.displayText;
	}

	@Override
	public RectF getBoundingBox() {
		return bounds2;
	}

	@Override
	public void draw(GraphicsSink g) {
		g.moveBy(0, 0);
		g.drawLabel(1, "", 0, PinSide.RIGHT, PinKind.NONE);

		Paint paint = g.getTextPaint();
		String label = elementData.valueProperty().readDisplayText(elementData);
		Rect R = new Rect();
		paint.getTextBounds("E", 0, 1, R);
		float lx = 0.5f;

		// Text bounds are divided by 0.5, doubling them; hs2 - hs is twice the capital E height,
		// and a quarter of it sizes the open-net box.
		float hs2 = -R.top / lx;
		float hs = -R.bottom / lx;

		paint.getTextBounds(label, 0, label.length(), R);

		R.top /= lx;
		R.bottom /= lx;
		R.left /= lx;
		R.right /= lx;

		if (drawing) {
			g.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
			g.drawBaselineText(((NetElement) elementData).netName.displayText, -0.0f, 4.6666665f);
		} else if (((NetElement) elementData).netState == NetElement.NetState.OPEN) {
			// Worked: a doubled label width of 100 gives (25 + 9.33) / 10 = 3.43, rounded up to 4,
			// so pin 2 lands 40 to the right, on a multiple of ten.
			float width = (R.width() / 4f + 9.333333f) / 10f;
			float width2 = (int) Math.ceil(width) * 10;

			bounds2 = new RectF(4.6666665f,
					(hs2 - hs) / 4f + 4.6666665f, width2 - 4.6666665f,
					4.6666665f);

			g.moveBy(width2, 0);
			g.drawLabel(2, "", 0, PinSide.RIGHT, PinKind.NONE);
			g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
			g.drawPropertyValue(elementData.valueProperty(), elementData, 4.6666665f,
					4.6666665f);
		} else {
			// The flag traces a pointed outline out to the left and back to the origin, with its
			// body as wide as the label plus 9.33.
			float width = R.width() / 4f + 9.333333f;

			bounds2 = new RectF(-width - 10f, 10f,
					-4.6666665f, -10f);

			g.lineBy(-10f, 10f);
			g.lineBy(-width, 0);
			g.lineBy(0, -20f);
			g.lineBy(width, 0);
			g.lineBy(10f, 10f);
			g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
			g.drawPropertyValue(elementData.valueProperty(), elementData, -14.666666f, 0);
		}
	}

	@Override
	public boolean isSpecial() {
		return true;
	}
}
