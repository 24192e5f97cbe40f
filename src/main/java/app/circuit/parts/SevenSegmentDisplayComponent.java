/*
 * Seven-segment display part. Eight LedColorizer fields each hold the fill paint for one segment,
 * a to g plus the decimal point. needsRedraw refreshes each colorizer from the matching Cascade
 * stage (A to H), and draw and paintDecorations both go through drawSegments, which fills the
 * slanted segment polygons with those paints. The paints only reflect the latest stage values
 * after needsRedraw has run. draw also lays out seven segment pins along one edge and the
 * decimal-point and common pins along the other.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import circuit.element2.Cascade;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.CommonAnodeDisplay;
import circuit.element.OpticalElement;
import circuit.element.Part;

public class SevenSegmentDisplayComponent extends SourceBase {
	/**
	 * Colorizers map in order to stages A to G in needsRedraw: top, upper right, lower right,
	 * bottom, lower left, upper left, middle.
	 */
	public LedColorizer segmentTop       = new LedColorizer();
	public LedColorizer segmentUpperRight = new LedColorizer();
	public LedColorizer segmentLowerRight = new LedColorizer();
	public LedColorizer segmentBottom    = new LedColorizer();
	public LedColorizer segmentLowerLeft  = new LedColorizer();
	public LedColorizer segmentUpperLeft  = new LedColorizer();
	public LedColorizer segmentMiddle    = new LedColorizer();
	/**
	 * Fed from stageH.
	 */
	public LedColorizer segmentDecimalPoint = new LedColorizer();

	
	public SevenSegmentDisplayComponent() {
		super(new CommonAnodeDisplay());

		setModel(new Cascade());
	}

	@Override
	public ElementInterface duplicate() {
		// The copy gets fresh colorizers, so its paints are independent of whatever these fields
		// held after super.duplicate.
		SevenSegmentDisplayComponent result = (SevenSegmentDisplayComponent) super.duplicate();

		result.segmentTop       = new LedColorizer();
		result.segmentUpperRight = new LedColorizer();
		result.segmentLowerRight = new LedColorizer();
		result.segmentBottom    = new LedColorizer();
		result.segmentLowerLeft  = new LedColorizer();
		result.segmentUpperLeft  = new LedColorizer();
		result.segmentMiddle    = new LedColorizer();
		result.segmentDecimalPoint = new LedColorizer();

		return result;
	}

	@Override
	public String getWikiUrl() {
		return "https://en.wikipedia.org/wiki/Seven-segment_display";
	}

	@Override
	public boolean isEmissive() {
		return true;
	}

	@Override
	public void draw(GraphicsSink gs) {

		// Segment pins a to g run from x=30 down to -30 in steps of 10 on the -80 row. With a pin
		// length of 20 they end on the body edge at -60, and their letters are drawn inside the
		// body at -55.33.
		gs.movePenTo(-30f, -80f);
		gs.drawLabel(7, "g", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("g", -30f, -55.333332f);

		gs.movePenTo(-20f, -80f);
		gs.drawLabel(6, "f", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("f", -20f, -55.333332f);

		gs.movePenTo(-10f, -80f);
		gs.drawLabel(5, "e", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("e", -10f, -55.333332f);

		gs.movePenTo(0f, -80f);
		gs.drawLabel(4, "d", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("d", 0f, -55.333332f);

		gs.movePenTo(10f, -80f);
		gs.drawLabel(3, "c", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("c", 10f, -55.333332f);

		gs.movePenTo(20f, -80f);
		gs.drawLabel(2, "b", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("b", 20f, -55.333332f);

		gs.movePenTo(30f, -80f);
		gs.drawLabel(1, "a", 20f, PinSide.BOTTOM, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawBaselineText("a", 30f, -55.333332f);

		gs.movePenTo(30f, 80f);
		gs.drawLabel(8, "DP", 20f, PinSide.TOP, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		gs.drawBaselineText("DP", 30f, 55.333332f);

		gs.movePenTo(-30f, 80f);
		// The common pin is labelled CA when commonAnode is enabled, CC otherwise.
		boolean commonAnode = ((CommonAnodeDisplay) elementData).commonAnode.enabled;
		String label = commonAnode ? "CA" : "CC";
		gs.drawLabel(9, label, 20f, PinSide.TOP, PinKind.NONE);
		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
		gs.drawBaselineText(label, -30f, 55.333332f);

		gs.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		gs.drawText(getLabel(), 0f, 64.666664f);

		// Body spans ±40 by ±60. The pins at ±80 with length 20 meet its top and bottom edges.
		gs.drawRect(-40f, 60f, 40f, -60f);

		// The segments are drawn after the layer switch, so they go on the simulation layer rather
		// than with the outline and pins.
		gs.setLayer(PcbLayer.SIMULATION_LAYER);

		drawSegments(gs);
	}

	@Override
	public void paintDecorations(ComponentCanvas c) {

		// When the canvas is flipped, the matrix is mirrored vertically before the segments are
		// drawn with the same coordinates used by draw.
		if (c.flipped) {
			c.matrix.preScale(1, -1);
		}

		drawSegments(c);
	}

	public final void drawSegments(GraphicsSink gs) {

		gs.setFillPaint(segmentTop.fillPaint);
		// Top and bottom sit at ±36.9 and the middle at 0. Vertical segments sit at x=±21.33 and
		// y=±18.45, half of 36.9, so each spans between two horizontal ones.
		drawHorizontalSegment(gs, 0f, 36.899998f);
		gs.setFillPaint(segmentUpperRight.fillPaint);
		drawVerticalSegment(gs, 21.333334f, 18.449999f);
		gs.setFillPaint(segmentLowerRight.fillPaint);
		drawVerticalSegment(gs, 21.333334f, -18.449999f);
		gs.setFillPaint(segmentBottom.fillPaint);
		drawHorizontalSegment(gs, 0f, -36.899998f);
		gs.setFillPaint(segmentLowerLeft.fillPaint);
		drawVerticalSegment(gs, -21.333334f, -18.449999f);
		gs.setFillPaint(segmentUpperLeft.fillPaint);
		drawVerticalSegment(gs, -21.333334f, 18.449999f);
		gs.setFillPaint(segmentMiddle.fillPaint);
		drawHorizontalSegment(gs, 0f, 0f);

		gs.setFillPaint(segmentDecimalPoint.fillPaint);

		// Decimal point
		gs.drawDisc(30.199999f, -36.899998f, 4.433333f);
	}

	public final void drawHorizontalSegment(GraphicsSink gs, float x, float y) {
		float size = 15.966669f;
		float offset = 4.433333f;
		// Each x is shifted by 0.15*y, which shears the digit into a slant. For the top segment
		// (y=36.9), the upper-left corner is at -15.97 + 41.33*0.15 = -9.77 and the left tip is at
		// -20.4 + 5.54 = -14.87.
		float curvature = 0.15f;

		// Upper left corner
		gs.movePenTo(x - size + (y + offset) * curvature, y + offset);
		// Left tip
		gs.drawLineTo(x - size - offset + y * curvature, y);
		// Lower left corner
		gs.drawLineTo(x - size + (y - offset) * curvature, y - offset);
		// Lower right corner
		gs.drawLineTo(x + size + (y - offset) * curvature, y - offset);
		// Right tip
		gs.drawLineTo(x + size + offset + y * curvature, y);
		// Upper right corner
		gs.drawLineTo(x + size + (y + offset) * curvature, y + offset);

		// The six points form a hexagon with pointed left and right tips, offset 4.43 beyond the
		// ±15.97 half-length.
		gs.fillPath(Opacity.OPAQUE);
	}

	public final void drawVerticalSegment(GraphicsSink gs, float x, float y) {
		float size = 13.083334f;
		float offset = 4.433333f;
		// The shear uses the same 0.15 factor as the horizontal segments, so the segment ends line
		// up. For the upper-right segment (21.33, 18.45), the top tip is at y = 35.97 and x =
		// 21.33 + 35.97*0.15 ≈ 26.73.
		float curvature = 0.15f;

		// Upper left corner
		gs.movePenTo(x - offset + (y + size) * curvature, y + size);
		// Top tip
		gs.drawLineTo(x + (y + size + offset) * curvature, y + size + offset);
		// Upper right corner
		gs.drawLineTo(x + offset + (y + size) * curvature, y + size);
		// Lower right corner
		gs.drawLineTo(x + offset + (y - size) * curvature, y - size);
		// Bottom tip
		gs.drawLineTo(x + (y - size - offset) * curvature, y - size - offset);
		// Lower left corner
		gs.drawLineTo(x - offset + (y - size) * curvature, y - size);

		gs.fillPath(Opacity.OPAQUE);
	}

	@Override
	public void drawLabel(Canvas canvas, Paint defaultPaint) {
		Path path = new Path();
		Paint pa = new Paint(defaultPaint);

		PaintUtil.copyWithStrokeWidth(defaultPaint, 4, pa);
		pa.setStyle(Paint.Style.STROKE);

		// A static outline of seven strokes, with small gaps at the joints so the segments read as
		// separate.
		path.moveTo(-9.066667f, 20f);
		path.lineTo(9.066667f, 20f);
		path.moveTo(10f, 0.9333333f);
		path.lineTo(10f, 19.066668f);
		path.moveTo(10f, -0.9333333f);
		path.lineTo(10f, -19.066668f);
		path.moveTo(-9.066667f, -20f);
		path.lineTo(9.066667f, -20f);
		path.moveTo(-10f, -0.9333333f);
		path.lineTo(-10f, -19.066668f);
		path.moveTo(-10f, 0.9333333f);
		path.lineTo(-10f, 19.066668f);
		path.moveTo(-9.066667f, 0f);
		path.lineTo(9.066667f, 0f);

		canvas.save();
		// Same transform as the model drawing: scale by 4, move to the part position, then flip y
		// so positive y points up.
		canvas.scale(4, 4);
		canvas.translate(position.x, position.y);
		canvas.scale(1, -1);
		canvas.drawPath(path, pa);
		canvas.restore();
	}

	@Override
	public boolean needsRedraw() {
		Part outputElement = elementData;

		// Throws ClassCastException unless the element's circuit is a Cascade and the element
		// itself is an OpticalElement.
		Cascade circuitElm = (Cascade) outputElement.circuit;
		OpticalElement outputLed = (OpticalElement)  outputElement;

		// The element's persistence flag is passed to every colorizer as its gradient switch.
		boolean useDataGradients = outputLed.persistence.enabled;


		segmentTop.update(useDataGradients, circuitElm.stageA, (OpticalElement) elementData);
		segmentUpperRight.update(useDataGradients, circuitElm.stageB, (OpticalElement) elementData);
		segmentLowerRight.update(useDataGradients, circuitElm.stageC, (OpticalElement) elementData);
		segmentBottom.update(useDataGradients, circuitElm.stageD, (OpticalElement) elementData);
		segmentLowerLeft.update(useDataGradients, circuitElm.stageE, (OpticalElement) elementData);
		segmentUpperLeft.update(useDataGradients, circuitElm.stageF, (OpticalElement) elementData);
		segmentMiddle.update(useDataGradients, circuitElm.stageG, (OpticalElement) elementData);
		segmentDecimalPoint.update(useDataGradients, circuitElm.stageH, (OpticalElement) elementData);

		return super.needsRedraw();
	}

	@Override
	public RectF getBoundingBox() {

		float width = 40f;
		float height = 70f;

		// Extends 10 past the ±60 body vertically, covering half of each pin stub, and matches the
		// body's ±40 horizontally.
		return new RectF(-width, -height, width, height);
	}

	@Override
	public String getComponentName() {
		return "SevenSegmentDisplay";
	}

}
