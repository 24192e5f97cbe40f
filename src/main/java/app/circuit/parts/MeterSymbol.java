/*
 * Shared base for meter symbols that show a live reading. A static block measures sample strings
 * once to get per-character widths. getBodyWidth turns the unit length, precision and measure mode
 * into a width rounded to the grid, and both draw and getBoundingBox size the body from it.
 * needsRedraw copies the circuit's current value into reading, and draw formats that value with an
 * SI prefix, the unit, and an rms or avg suffix chosen by getMeasureMode. Wattmeter instances get
 * a third lead and a shifted value text.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.tasks.TextUtil;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import circuit.element.ActiveElementBase;
import circuit.element.ActiveFilter;
import circuit.element.AverageFilter;
import circuit.element.Part;
import app.circuit.element.MeterElement;
import app.circuit.element.RmsMeter.RmsMode;

public abstract class MeterSymbol extends ColoredComponent {
	public static final float digitWidth, suffixWidth, labelWidth;

	/**
	 * Holds the last value fetched by needsRedraw; draw formats it.
	 */
	public double reading;

	public MeterSymbol(Part element) {
		super(element);
	}

	// text metrics used to size the meter body around its reading
	static {
		// Measured once, when the class loads, at text size 14.
		Paint paint = new Paint();
		paint.setTextSize(14);
		// Subtracting the width of "0" from "00" gives the advance of one extra digit. The same
		// subtraction removes the digit from the suffix samples, leaving the width of the wider of
		// " rms" and " avg".
		digitWidth = paint.measureText("00") - paint.measureText("0");
		suffixWidth = Math.max(paint.measureText("0 rms"), paint.measureText("0 avg")) - paint.measureText("0");
		// Takes the wider of the two sample readings, subtracts the digit widths and adds a fixed
		// margin. getBodyWidth then adds back one digit width for each unit character and each
		// precision digit.
		labelWidth = Math.max(paint.measureText("-0.0 MV"),
				paint.measureText("0.0 MHz")) - paint.measureText("00") + 9.333333f
				- 2 * digitWidth;
	}

	/**
	 * Significant digits passed to the formatter, also counted into the body width.
	 */
	public int getPrecision() {
		return 4;
	}

	public float getBodyWidth() {
		// Example: if labelWidth plus the digits comes to 73, then ceil(73 / 20) = 4 steps, which
		// gives 80 plus 40 = 120. The 40 covers the two 20-unit leads that draw places outside the
		// rectangle.
		int precision = getPrecision();
		float totalWidth = labelWidth + digitWidth * (((ActiveElementBase) elementData).getUnit().length() + precision);
		// Any mode other than INSTANTANEOUS reserves room for a suffix.
		if (getMeasureMode() != RmsMode.INSTANTANEOUS) {
			totalWidth += suffixWidth;
		}
		// rounded up to whole grid steps, plus room for the leads
		return ((float) Math.ceil(totalWidth / 20)) * 20 + 40;
	}

	public boolean hasPolarity() {
		return true;
	}

	public String getValueText() {
		return ((ActiveElementBase) elementData).getUnit();
	}

	public RmsMode getMeasureMode() {
		// An ActiveFilter reports its own filterType. For an AverageFilter, mode ordinal 0 maps to
		// DC_AVERAGE, 1 maps to INSTANTANEOUS, and any other ordinal throws AssertionError. Every
		// other element counts as instantaneous.
		if (elementData instanceof ActiveFilter) {
			return ((ActiveFilter) elementData).filterType;
		}
		if (elementData instanceof AverageFilter) {
			switch (((AverageFilter) elementData).modeEnum.ordinal()) {
			case 0:
				return RmsMode.DC_AVERAGE;
			case 1:
				return RmsMode.INSTANTANEOUS;
			}
			throw new AssertionError();
		}
		return RmsMode.INSTANTANEOUS;
	}

	@Override
	public void draw(GraphicsSink g) {
		// The body and the reading go on the simulation layer, and the label and value go on the
		// part layer further down. The rectangle stops 20 units short of each end of the body
		// width, and the two leads fill that gap from the ends inward.
		g.setLayer(PcbLayer.SIMULATION_LAYER);
		g.drawRect(
				-getBodyWidth() / 2 + 20, 10,
				getBodyWidth() / 2 - 20, -10);
		g.movePenTo(getBodyWidth() / 2, 0);
		g.drawLabel(2, "", 20, PinSide.RIGHT, PinKind.NONE);
		g.movePenTo(-getBodyWidth() / 2, 0);
		g.drawLabel(1, "", 20, PinSide.LEFT, PinKind.NONE);
		// For a Wattmeter, pin 3 runs from y = -30 up to the body edge at -10.
		if (this instanceof Wattmeter) {
			g.movePenTo(0, -30);
			g.markPinPosition(3);
			g.lineBy(0, 20);
			g.movePenTo(2.3333333f, -17.166666f);
			g.lineBy(5, 0);
		}
		// Draws a plus (a vertical and a horizontal stroke) just outside the left end of the
		// rectangle and a minus just outside the right end.
		if (hasPolarity()) {
			g.movePenTo(getBodyWidth() / 2 - 20 + 2.3333333f, 7.1666665f);
			g.lineBy(5, 0);
			g.movePenTo(-getBodyWidth() / 2 + 20 - 2.3333333f - 2.5f, 4.6666665f);
			g.lineBy(0, 5);
			g.movePenTo(-getBodyWidth() / 2 + 20 - 2.3333333f, 7.1666665f);
			g.lineBy(-5, 0);
		}
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
		// AC_RMS appends " rms", DC_AVERAGE appends " avg", and any other mode appends nothing.
		g.drawBaselineText(
				TextUtil.formatSi(reading, getPrecision(),
						((ActiveElementBase) elementData).getUnit() +
								(getMeasureMode() == RmsMode.AC_RMS ? " rms" :
								(getMeasureMode() == RmsMode.DC_AVERAGE ? " avg" : ""))),
				0, 0);

		g.setLayer(PcbLayer.PART_LAYER);
		g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
		g.drawText(getLabel(), 0, 14.666666f);
		// The third lead sits at x = 0 below the body, so the value is left-aligned from x = 14.33
		// instead of centred.
		if (this instanceof Wattmeter) {
			g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
			g.drawPropertyValue(elementData.valueProperty(), elementData, 14.333333f, -14.666666f);
		} else {
			g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
			g.drawPropertyValue(elementData.valueProperty(), elementData, 0, -14.666666f);
		}
	}

	@Override
	public RectF getBoundingBox() {
		// The box reaches 10 units past each end of the rectangle, halfway along each lead.
		return new RectF(0 - getBodyWidth() / 2 + 10, -10,
				getBodyWidth() / 2 + 0 - 10, 10);
	}

	@Override
	public void drawLabel(Canvas canvas, Paint paint) {
		Paint labelPaint = new Paint(paint);
		labelPaint.setStrokeWidth(paint.getStrokeWidth() / 4);
		labelPaint.setTextSize(paint.getTextSize() / 4);
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setTypeface(Typeface.SANS_SERIF);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		canvas.save();
		// Scaling before translating multiplies position by 4, and stroke width and text size were
		// divided by 4 to match. No y flip is applied here, so the minus and plus texts at y =
		// -4.67 sit beside the right and left leads.
		canvas.scale(4, 4);
		canvas.translate(position.x, position.y);
		canvas.drawLine(-20, 0, -10, 0, labelPaint);
		canvas.drawLine(20, 0, 10, 0, labelPaint);
		canvas.drawCircle(0, 0, 10, labelPaint);
		labelPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(getValueText(), 0, 4, labelPaint);
		if (hasPolarity()) {
			canvas.drawText("-", 15, -4.6666665f, labelPaint);
			canvas.drawText("+", -15, -4.6666665f, labelPaint);
		}
		canvas.restore();
	}


	@Override
	public boolean needsRedraw() {
		// Casts the element's circuit to MeterElement to read its real value, and marks the symbol
		// dirty on every call before the superclass decides.
		reading = ((MeterElement) elementData.circuit).getReal();
		dirty = true;
		return super.needsRedraw();
	}

	@Override
	public boolean isSpecial() {
		return true;
	}
}
