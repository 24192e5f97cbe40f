/*
 * Shared drawing for four-pin dependent sources, with output pins in the column x=10 and input
 * pins in the column x=-10 around one diamond. Subclasses supply two flags, and draw reads them to
 * choose pin sides, label lengths and the marks inside. Inverted output draws plus and minus marks
 * instead of the vertical arrow. Inverted input draws a filled triangle instead of input marks.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ValuedComponent;

public abstract class DependentSourceBase extends CircuitElement {
	
	public DependentSourceBase(ValuedComponent part) {
		super(part);
	}

	/**
	 * draw queries both flags on every call, so the symbol reflects whatever a subclass returns at
	 * draw time.
	 */
	public abstract boolean isInvertedOutput();
	public abstract boolean isInvertedInput();

	@Override
	public void draw(GraphicsSink g) {
		final PinSide T = PinSide.BOTTOM;
		final PinSide S = PinSide.TOP;
		final PinKind Z = PinKind.NONE;
		
		// The four relative strokes trace a closed diamond from (10,-10) through (20,0), (10,10)
		// and (0,0) back to the start, centred on the output column.
		g.movePenTo(10, -10);
		g.lineBy(10, 10);
		g.lineBy(-10, 10);
		g.lineBy(-10, -10);
		g.lineBy(10, -10);
		// Inverted output puts OUT- at y=-30 and OUT+ at y=+30. The other branch swaps them and
		// draws a vertical stroke from y≈0.33 to y=-16/3.
		if (this.isInvertedOutput()) {
			g.movePenTo(10, -20-10);
			g.drawLabel(2, "OUT-", 20, T/*BOTTOM*/ ,Z);
			
			g.movePenTo(10, 20+10);
			g.drawLabel(1, "OUT+", 20, S/*TOP*/, Z);

			g.movePenTo(10, 16 / 3f);
			g.lineBy(0, -5);
			g.moveBy(5 / 2f, 5 / 2f);
			g.lineBy(-5, 0);
			g.movePenTo(12.5f, -2.8333335f);
			g.lineBy(-5, 0);
		} else {
			g.movePenTo(10, 20+10);
			g.drawLabel(2, "OUT-", 20, S/*TOP*/ ,Z);
			
			g.movePenTo(10, -20-10);
			g.drawLabel(1, "OUT+", 20, T/*BOTTOM*/, Z);
			
			g.movePenTo(10, 0.3333335f);
			g.drawLineTo(10, -16 / 3f);
		}
		// Inverted input uses 30-unit pin labels instead of 20 and a filled triangle at x=-10
		// instead of the cross-and-bar marks.
		if (this.isInvertedInput()) {
			{
				g.movePenTo(-10, -20-10);
				g.drawLabel(4, "IN-", 30, T/*BOTTOM*/, Z);
				
				g.movePenTo(-10, 20+10);
				g.drawLabel(3, "IN+", 30, S/*TOP*/, Z);
			}
			
			g.fillTriangle(-13.5f, 2.5f, -6.5f, 2.5f, -10, -2.5f);
		} else {
			g.movePenTo(-10, -20-10);
			g.drawLabel(4, "IN-", 20, T/*BOTTOM*/, Z);
			
			g.movePenTo(-10, 20+10);
			g.drawLabel(3, "IN+", 20, S/*TOP*/, Z);
			
			g.movePenTo(-10, 16 / 3f);
			g.lineBy(0, -5);
			g.moveBy(5 / 2f, 5 / 2f);
			g.lineBy(-5, 0);
			g.movePenTo(-15/2f, -2.8333335f);
			g.lineBy(-5, 0);			
		}
		// The arrowhead pairs with the stroke drawn in the non-inverted output branch. Its base is
		// at y≈0.33 and its tip at (10,16/3), so the arrow spans about 10.7 units.
		if (!this.isInvertedOutput()) {
			g.fillTriangle(6.5f /*7/2f+3*/, 0.3333335f, 13.5f, 0.3333335f, 10, 16/3f);
		}
		// The label is bottom-aligned and the value top-aligned at y=±14/3 from the same x=74/3,
		// so they stack above and below the centre line to the right of the diamond.
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 74 / 3f, 14 / 3f);
		g.setLayer(getLayer());
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
		g.drawPropertyValue(getOutputPin(), elementData, 74 / 3f, -14 / 3f);
	}
	
	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Dependent_source";
	}
	
	@Override
	public RectF getBoundingBox() {
		return new RectF(-20, -20, 20, 20);
	}
}
