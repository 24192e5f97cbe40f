/*
 * Turns pin, label and free-text drawing calls into aligned text entries and pin strokes placed
 * relative to the current origin, and records per-label offsets and bounds on the ComponentCanvas
 * it draws into. A shared gate decides whether anything is emitted: drawing happens only when
 * state is 0 or equals activeMode, and the value and text helpers force state to 0 for their one
 * call. drawPinLabel records the pin anchor, places primary and secondary text through
 * drawBaselineText, then strokes the pin with lineBy and moveBy, adding clock and inversion marks
 * as needed. drawBaselineText computes an alignment shift and wraps the subclass transform hooks
 * between beginLabel and endLabel. It then advances pointIndex, which keys pathPoints,
 * labelOffsets and labelBounds.
 */
package app.drawing.layout;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.tasks.TextUtil;
import circuit.element.ComponentProperty;
import circuit.element.ElementProperty;
import circuit.element.Part;
import app.circuit.parts.CircuitElement;
import app.circuit.parts.PinSide;
import app.circuit.parts.PinKind;
import app.util.PaintUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Lays out pin labels and free text around originX/originY. Every drawing path casts this to
 * ComponentCanvas, so a subclass that is not a ComponentCanvas fails with ClassCastException on the first
 * label.
 */
public abstract class AbstractTextPlotter implements GraphicsSink {
	/**
	 * Pen origin from which pin strokes, labels and anchor points are measured; moveBy and lineBy
	 * pass offsets relative to it on to movePenTo and drawLineTo.
	 */
	public float originX = 0;
	public float originY = 0;
	/**
	 * Alignment shift per label, indexed by pointIndex; drawBaselineText pads the list with new
	 * points so the current slot exists before it is overwritten.
	 */
	public List<PointF> pathPoints = new ArrayList<>();
	/**
	 * Transform applied to rotated labels for every rotation except 90 and -180, which use
	 * rotatedMatrix instead.
	 */
	public Matrix matrix = new Matrix();
	public Matrix rotatedMatrix = new Matrix();
	/**
	 * Set by setPinNumberAtEnd and consulted only when anchorStart is false, so a pin number at
	 * the start takes priority.
	 */
	public boolean anchorEnd = false;
	/**
	 * False only after setTextOffset(0). When true, secondary pin text sits past the far end of
	 * the pin; otherwise it sits beside the pin near the origin.
	 */
	public boolean hasGap = true;
	/**
	 * Extra distance from the pin end to the secondary text. The default equals the labelDiff
	 * factor in drawPinLabel, and setTextOffset replaces it.
	 */
	public float gap = 4.6666665f;
	public float scale = 1.0f;
	/**
	 * This is true if rendering is enabled.
	 */
	public boolean enabled = true;
	public Deque<Matrix> matrixStack = new ArrayDeque<>();
	/**
	 * Current unit, set by setUnit; text and pins are emitted only while it is 0 or equals
	 * activeMode.
	 */
	public int state;
	public int activeMode;
	/**
	 * Index of point in points list that should be updated
	 */
	public int pointIndex;
	/**
	 * When true, drawBaselineText applies matrix or rotatedMatrix between its two translate calls
	 * and negates the y alignment shift.
	 */
	public boolean rotated;
	/**
	 * Selects the vertical-text layout in drawBaselineText, where the alignment shifts swap axes;
	 * up and down pins set it and then leave it false.
	 */
	public boolean outlined;
	/**
	 * Degrees. A value of 90 or -90 together with rotated switches which entry list a label joins,
	 * and 90 or -180 selects rotatedMatrix.
	 */
	public float rotation;
	public boolean anchorStart;
	public boolean drawSecondary;
	public Matrix baseMatrix = new Matrix();
	/**
	 * Inverts the angle test for up and down pins only; right and left pins ignore it.
	 */
	public boolean flipped;
	public int angle;
	/**
	 * Slot index-1 holds the transformed origin of pin index, and slots of pins never marked hold
	 * null.
	 */
	public List<PointF> anchorPoints = new ArrayList<>();
	public boolean clipped;
	public boolean reversed;

	public AbstractTextPlotter() {
		// The base matrix starts at half scale on both axes.
		baseMatrix.preScale(0.5f, 0.5f);
	}

	@Override
	public void drawValue(String text, float x, float y) {
		// Java escape sequences are unescaped here, unlike in drawText, which draws its text as
		// given.
		String actualText = TextUtil.unescapeJava(text);
		int oldState = state;
		// Forcing state to 0 lets this text pass the unit gate whatever unit is current; restoring
		// the old state afterwards keeps later pin calls gated.
		state = 0;
		drawBaselineText(actualText, x, y);
		state = oldState;
	}

	@Override
	public void drawPropertyField(ElementProperty property, Part part, float x, float y) {
		// A property that is not a ComponentProperty throws ClassCastException here.
		ComponentProperty p = (ComponentProperty) property;
		int oldState = state;
		state = 0;
		drawBaselineText(p.getValue(part).displayText, x, y);
		state = oldState;
	}

	@Override
	public void drawPinLabel(String primaryText, int pinNumber, String secondaryText, float length,
			PinSide labelSide, PinKind style) {
		// Draws only when state is 0 or equals activeMode. Otherwise neither the text nor the pin
		// lines are emitted, and markPinPosition records no anchor.
		if (state != activeMode && state != 0) {
			return;
		}
		// The anchor is recorded before any text or stroke, so it is the origin as it was on
		// entry.
		markPinPosition(pinNumber);
		boolean inverted = style == PinKind.INVERTED || style == PinKind.INVERTED_CLOCK;
		boolean clock = style == PinKind.CLOCK || style == PinKind.INVERTED_CLOCK;
		// On clock pins, secondary text moves out by labelOffset*scale more so that it lies beyond
		// the clock wedge.
		float clockSize = clock ? CircuitElement.labelOffset * scale : 0;
		// Equals the diameter of the bubble drawn later at radius 5*scale, so the pin line offset
		// shrinks by that bubble; at scale 1 a pin of length 20 gets a line offset of 10.
		float inversionSize = inverted ? 10 * scale : 0;
		float labelDiff = scale * 4.6666665f;
		ComponentCanvas plotter = (ComponentCanvas) this;
		// Cases depend on PinSide declaration order: 0 right, 1 up, 2 left, 3 down. Reordering
		// the constants swaps sides, and a fifth constant reaches the AssertionError.
		switch (labelSide.ordinal()) {
			case 1: {
				// Pin pointing up
				outlined = true;
				if (anchorStart) {
					// Example: angle 90, not flipped, hasGap true gives true == true, so the text
					// is RIGHT/TOP at originX + labelDiff; setting flipped alone switches to the
					// BOTTOM branch at originX - labelDiff.
					if (((angle == 90 || angle == 180) != flipped) == hasGap) {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.TOP;
						drawBaselineText(primaryText, originX + labelDiff, originY - labelDiff);
					}
					else {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						drawBaselineText(primaryText, originX - labelDiff, originY - labelDiff);
					}
				}
				else if (anchorEnd) {
					plotter.textAlign = Paint.Align.LEFT;
					plotter.verticalAlign = VerticalAlign.CENTER;
					drawBaselineText(primaryText, originX, originY + labelDiff);
				}
				if (drawSecondary) {
					float x, y;
					if (hasGap) {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.CENTER;
						x = originX;
						// Example at scale 1, length 20, no clock and the default gap: y = originY
						// - 20 - 0 - 4.6666665 = originY - 24.6666665.
						y = originY - length - clockSize - gap;
					}
					else if (((angle == 90 || angle == 180) != flipped)) {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.TOP;
						x = originX + labelDiff;
						y = originY - labelDiff;
					}
					else {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						x = originX - labelDiff;
						y = originY - labelDiff;
					}
					drawBaselineText(secondaryText, x, y);
				}
				// Up pins stroke toward negative y, by the pin length less any inversion bubble.
				lineBy(0, -length + inversionSize);
				if (clock) {
					// The four clock steps sum to zero on both axes (-5+5+5-5 across,
					// -inv-lo+lo+inv down), tracing a wedge 10*scale wide and labelOffset*scale
					// deep.
					moveBy(-5 * scale, -inversionSize);
					lineBy(5 * scale, -CircuitElement.labelOffset * scale);
					lineBy(5 * scale, CircuitElement.labelOffset * scale);
					moveBy(-5 * scale, inversionSize);
				}
				if (inverted) {
					plotter.drawArcSegment(originX, originY - 5 * scale, 5 * scale);
				}
				// outlined ends false here even if setVerticalText had set it true before this
				// call.
				outlined = false;
				break;
			}
			case 0:
				// Pin pointing right
				if (anchorStart) {
					// Right and left pins test only the angle: at angle 270 with hasGap the text
					// goes TOP, above the pin; at angle 0 with hasGap it goes BOTTOM.
					if ((angle == 180 || angle == 270) == hasGap) {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.TOP;
						drawBaselineText(primaryText, originX + labelDiff, originY - labelDiff);
					}
					else {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						drawBaselineText(primaryText, originX + labelDiff, originY + labelDiff);
					}
				}
				else if (anchorEnd) {
					plotter.textAlign = Paint.Align.RIGHT;
					plotter.verticalAlign = VerticalAlign.CENTER;
					drawBaselineText(primaryText, originX - labelDiff, originY);
				}
				if (drawSecondary) {
					float x, y;
					if (hasGap) {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.CENTER;
						// Mirrors the up-pin case on the x axis: the text starts past the pin end
						// plus any clock depth plus the gap.
						x = originX + length + clockSize + gap;
						y = originY;
					}
					else if ((angle == 180 || angle == 270)) {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.TOP;
						x = originX + labelDiff;
						y = originY - labelDiff;
					}
					else {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						x = originX + labelDiff;
						y = originY + labelDiff;
					}
					drawBaselineText(secondaryText, x, y);
				}
				// Right pins stroke toward positive x, shortened by any inversion bubble.
				lineBy(length - inversionSize, 0);
				if (clock) {
					moveBy(inversionSize, -5 * scale);
					lineBy(CircuitElement.labelOffset * scale, 5 * scale);
					lineBy(-CircuitElement.labelOffset * scale, 5 * scale);
					moveBy(-inversionSize, -5 * scale);
				}
				if (inverted) {
					plotter.drawArcSegment(originX + 5 * scale, originY, 5 * scale);
				}
				break;
			case 3:
				// Pin pointing down
				outlined = true;
				if (anchorStart) {
					// Same test as for up pins, with y mirrored so that the text sits below the
					// origin.
					if (((angle == 90 || angle == 180) != flipped) == hasGap) {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.TOP;
						drawBaselineText(primaryText, originX + labelDiff, originY + labelDiff);
					}
					else {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						drawBaselineText(primaryText, originX - labelDiff, originY + labelDiff);
					}
				}
				else if (anchorEnd) {
					plotter.textAlign = Paint.Align.RIGHT;
					plotter.verticalAlign = VerticalAlign.CENTER;
					drawBaselineText(primaryText, originX, originY - labelDiff);
				}
				if (drawSecondary) {
					float x, y;
					if (hasGap) {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.CENTER;
						x = originX;
						y = originY + length + clockSize + gap;
					}
					else if (((angle == 90 || angle == 180) != flipped)) {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.TOP;
						x = originX + labelDiff;
						y = originY + labelDiff;
					}
					else {
						plotter.textAlign = Paint.Align.LEFT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						x = originX - labelDiff;
						y = originY + labelDiff;
					}
					drawBaselineText(secondaryText, x, y);
				}
				// Down pins stroke toward positive y; the clock steps that follow again net to
				// zero.
				lineBy(0, length - inversionSize);
				if (clock) {
					moveBy(-5 * scale, inversionSize);
					lineBy(5 * scale, CircuitElement.labelOffset * scale);
					lineBy(5 * scale, -CircuitElement.labelOffset * scale);
					moveBy(-5 * scale, -inversionSize);
				}
				if (inverted) {
					plotter.drawArcSegment(originX, originY + 5 * scale, 5 * scale);
				}
				outlined = false;
				break;
			case 2:
				// Pin pointing left
				if (anchorStart) {
					// Mirror of the right-pin case, with RIGHT alignment so the text ends short of
					// the origin.
					if ((angle == 180 || angle == 270) == hasGap) {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.TOP;
						drawBaselineText(primaryText, originX - labelDiff, originY - labelDiff);
					}
					else {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						drawBaselineText(primaryText, originX - labelDiff, originY + labelDiff);
					}
				}
				else if (anchorEnd) {
					plotter.textAlign = Paint.Align.LEFT;
					plotter.verticalAlign = VerticalAlign.CENTER;
					drawBaselineText(primaryText, originX + labelDiff, originY);
				}
				if (drawSecondary) {
					float x, y;
					if (hasGap) {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.CENTER;
						x = originX - length - clockSize - gap;
						y = originY;
					}
					else if ((angle == 180 || angle == 270)) {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.TOP;
						x = originX - labelDiff;
						y = originY - labelDiff;
					}
					else {
						plotter.textAlign = Paint.Align.RIGHT;
						plotter.verticalAlign = VerticalAlign.BOTTOM;
						x = originX - labelDiff;
						y = originY + labelDiff;
					}
					drawBaselineText(secondaryText, x, y);
				}
				// Left pins stroke toward negative x, shortened by any inversion bubble.
				lineBy(-length + inversionSize, 0);
				if (clock) {
					moveBy(-inversionSize, -5 * scale);
					lineBy(-CircuitElement.labelOffset * scale, 5 * scale);
					lineBy(CircuitElement.labelOffset * scale, 5 * scale);
					moveBy(inversionSize, -5 * scale);
				}
				if (inverted) {
					plotter.drawArcSegment(originX - 5 * scale, originY, 5 * scale);
				}
				break;
			default:
				throw new AssertionError();
		}
	}

	@Override
	public void drawLabel(int nodeGroupIndex, String label, float length, PinSide labelSide, PinKind style) {
		// nodeGroupIndex is both the printed text and the anchor slot passed to markPinPosition. It
		// must be at least 1, or markPinPosition throws before any state check.
		drawPinLabel("" + nodeGroupIndex, nodeGroupIndex, label, length, labelSide, style);
	}

	@Override
	public void moveBy(float dx, float dy) {
		// Offsets are taken from the origin at call time, so successive calls are relative only if
		// movePenTo changes originX and originY.
		movePenTo(originX + dx, originY + dy);
	}

	@Override
	public void lineBy(float dx, float dy) {
		drawLineTo(originX + dx, originY + dy);
	}

	@Override
	public void drawPropertyValue(ElementProperty property, Part part, float anchorX, float anchorY) {
		// Empty display text draws nothing, so pointIndex does not advance for this property.
		if (property.readDisplayText(part).isEmpty()) {
			return;
		}
		String value = property.readDisplayText(part);
		String actualValue = TextUtil.unescapeJava(value);
		int oldState = state;
		state = 0;
		drawBaselineText(actualValue, anchorX, anchorY);
		state = oldState;
	}

	@Override
	public void drawBaselineText(String text, float x, float y) {
		// A skipped call leaves pointIndex, pathPoints and the canvas caches untouched.
		if (state != activeMode && state != 0) {
			return;
		}
		TextUtil.check(enabled);
		while (pathPoints.size() <= pointIndex) {
			pathPoints.add(new PointF());
		}
		PointF translate = pathPoints.get(pointIndex);
		ComponentCanvas plotter = (ComponentCanvas) this;
		// In vertical layout the alignment shifts swap axes: text alignment drives y, and vertical
		// alignment drives x.
		if (outlined) {
			TextUtil.check(plotter.enabled);
			Rect bounds = new Rect();
			plotter.textPaint.getTextBounds("E", 0, 1, bounds);
			// Half the pixel height of "E": dividing the bounds by 0.5 doubles them, then dividing
			// by 4 halves the total; with top -10 and bottom 0, (20 - 0) / 4 = 5.
			float height = (-bounds.top / 0.5f - -bounds.bottom / 0.5f) / 4.0f;
			plotter.textPaint.getTextBounds(text, 0, text.length(), bounds);
			bounds.top /= 0.5f;
			bounds.bottom /= 0.5f;
			bounds.left /= 0.5f;
			bounds.right /= 0.5f;
			// Half the pixel width of the text by the same scaling; text 30 pixels wide gives 15.
			float width = (bounds.right - bounds.left) / 4.0f;
			float yShift;
			switch (plotter.textAlign) {
				// RIGHT falls through to LEFT with the width negated, so RIGHT shifts by -width/2,
				// LEFT by +width/2 and CENTER by 0.
				case RIGHT:
					width = -width;
				case LEFT:
					yShift = width / 2.0f;
					break;
				default:
					yShift = 0;
					break;
			}
			float xShift;
			switch (plotter.verticalAlign) {
				case TOP:
					// TOP shifts x negative here, while the horizontal branch below shifts y
					// positive for TOP.
					xShift = -height / 2.0f;
					break;
				case BOTTOM:
					xShift = height / 2.0f;
					break;
				default:
					xShift = 0;
					break;
			}
			translate.x = xShift;
			translate.y = yShift;
		}
		else {
			if (text == null) {
				throw new AssertionError();
			}
			TextUtil.check(plotter.enabled);
			Rect bounds = new Rect();
			plotter.textPaint.getTextBounds("E", 0, 1, bounds);
			float height = (-bounds.top / 0.5f - -bounds.bottom / 0.5f) / 4.0f;
			plotter.textPaint.getTextBounds(text, 0, text.length(), bounds);
			bounds.top /= 0.5f;
			bounds.bottom /= 0.5f;
			bounds.left /= 0.5f;
			bounds.right /= 0.5f;
			float width = (bounds.right - bounds.left) / 4.0f;
			float xShift, yShift;
			switch (plotter.verticalAlign) {
				case TOP:
					yShift = height / 2.0f;
					break;
				case BOTTOM:
					yShift = -height / 2.0f;
					break;
				default:
					yShift = 0;
					break;
			}
			switch (plotter.textAlign) {
				case RIGHT:
					width = -width;
				case LEFT:
					xShift = width / 2.0f;
					break;
				default:
					xShift = 0;
					break;
			}
			translate.x = xShift;
			translate.y = yShift;
		}
		// beginLabel and endLabel bracket the translate and matrix calls for this one label; both
		// are subclass hooks.
		beginLabel();
		// Shifts to the anchor plus the alignment shift, applies the rotation there, then shifts
		// back. This makes the text turn about its aligned point. When rotated, the frame has y up
		// and the text's y down, so the first shift takes y negated. Reordering these three calls
		// moves rotated labels.
		translate(x + translate.x - 0.0f, y + (rotated ? -translate.y : translate.y) - 0.0f);
		if (rotated) {
			// Rotation 90 or -180 selects rotatedMatrix; any other rotation, including 0, uses
			// matrix.
			applyMatrix(rotation == 90 || rotation == -180 ? rotatedMatrix : matrix);
		}
		translate(-translate.x, -translate.y);
		if (outlined) {
			int index = pointIndex;
			// True only for labels rotated by exactly 90 or -90.
			boolean usePath = (rotation == 90 || rotation == -90) && rotated;
			PointF offset;
			// Offsets and bounds are only recomputed while rendering; otherwise the cached offset is reused.
			if (plotter.enabled && (plotter.state == plotter.activeMode || plotter.state == 0)) {
				// Pads labelOffsets so this label's slot exists before its offset is written in
				// place.
				while (plotter.labelOffsets.size() <= index) {
					plotter.labelOffsets.add(new PointF());
				}
				offset = plotter.labelOffsets.get(index);
				Rect bounds = new Rect();
				plotter.textPaint.getTextBounds("E", 0, 1, bounds);
				float top = -bounds.top / 0.5f;
				float bottom = -bounds.bottom / 0.5f;
				plotter.textPaint.getTextBounds(text, 0, text.length(), bounds);
				bounds.top /= 0.5f;
				bounds.bottom /= 0.5f;
				bounds.left /= 0.5f;
				bounds.right /= 0.5f;
				// Vertical offsets take y from the horizontal bounds and x from the "E" heights;
				// the usePath variant negates them and picks the opposite edges.
				if (!usePath) {
					switch (plotter.textAlign) {
						case LEFT:
							offset.y = bounds.right;
							break;
						case CENTER:
							offset.y = (bounds.left + bounds.right) / 2.0f;
							break;
						case RIGHT:
							offset.y = bounds.left;
							break;
						default:
							break;
					}
					switch (plotter.verticalAlign) {
						case TOP:
							offset.x = bottom;
							break;
						case CENTER:
							offset.x = (top + bottom) / 2.0f;
							break;
						case BOTTOM:
							offset.x = top;
							break;
						default:
							break;
					}
				}
				else {
					switch (plotter.textAlign) {
						case LEFT:
							offset.y = -bounds.left;
							break;
						case CENTER:
							offset.y = -(bounds.left + bounds.right) / 2.0f;
							break;
						case RIGHT:
							offset.y = -bounds.right;
							break;
						default:
							break;
					}
					switch (plotter.verticalAlign) {
						case TOP:
							offset.x = -top;
							break;
						case CENTER:
							offset.x = -(top + bottom) / 2.0f;
							break;
						case BOTTOM:
							offset.x = -bottom;
							break;
						default:
							break;
					}
				}
				RectF rect = usePath ? new RectF(
						PaintUtil.mapCoordinate(top, offset.x, 4.0f, 0.0f),
						PaintUtil.mapCoordinate(bounds.right, offset.y, 4.0f, 0.0f),
						PaintUtil.mapCoordinate(bottom, offset.x, 4.0f, 0.0f),
						PaintUtil.mapCoordinate(bounds.left, offset.y, 4.0f, 0.0f))
						: new RectF(
								PaintUtil.mapCoordinate(-top, offset.x, 4.0f, 0.0f),
								PaintUtil.mapCoordinate(-bounds.right, offset.y, 4.0f, 0.0f),
								PaintUtil.mapCoordinate(bottom, offset.x, 4.0f, 0.0f),
								PaintUtil.mapCoordinate(-bounds.left, offset.y, 4.0f, 0.0f));
				plotter.transformRect(rect);
				while (plotter.labelBounds.size() <= index) {
					plotter.labelBounds.add(null);
				}
				// Front-panel labels do not update their slot, which keeps null if just padded, or
				// a rectangle stored by an earlier call.
				if (plotter.layer != PcbLayer.FRONT_PANEL_LAYER) {
					plotter.labelBounds.set(index, rect);
				}
			}
			else {
				// Reusing the cache needs an earlier rendering pass to have filled labelOffsets at
				// this index; otherwise get throws IndexOutOfBoundsException.
				offset = plotter.labelOffsets.get(index);
			}

			// The offset is divided by 4 and passed through the subclass transformPoint to give
			// the entry position.
			PointF translated = transformPoint(new PointF(offset.x / 4.0f + 0.0f, offset.y / 4.0f + 0.0f));
			// Vertical entries go to rotatedTextEntries unless usePath holds, which is the reverse
			// of the horizontal branch.
			ComponentCanvas.TextEntry entry = plotter.new TextEntry(text, translated, plotter.textPaint, plotter.layer);
			(usePath ? plotter.textEntries : plotter.rotatedTextEntries).add(entry);
		}
		else {
			int index = pointIndex;
			boolean usePath = (rotation == 90 || rotation == -90) && rotated;
			PointF offset;
			// Offsets and bounds are only recomputed while rendering; otherwise the cached offset is reused.
			if (plotter.enabled && (plotter.state == plotter.activeMode || plotter.state == 0)) {
				while (plotter.labelOffsets.size() <= index) {
					plotter.labelOffsets.add(new PointF());
				}
				offset = plotter.labelOffsets.get(index);
				Rect bounds = new Rect();
				plotter.textPaint.getTextBounds("E", 0, 1, bounds);
				float top = -bounds.top / 0.5f;
				float bottom = -bounds.bottom / 0.5f;
				plotter.textPaint.getTextBounds(text, 0, text.length(), bounds);
				bounds.top /= 0.5f;
				bounds.bottom /= 0.5f;
				bounds.left /= 0.5f;
				bounds.right /= 0.5f;
				// TOP uses the top of "E", BOTTOM its bottom and CENTER their midpoint. For x,
				// LEFT negates bounds.left to put the left edge on the anchor, and with doubled
				// bounds of left 4 and right 64, CENTER gives -34.
				switch (plotter.verticalAlign) {
					case TOP:
						offset.y = top;
						break;
					case CENTER:
						offset.y = (top + bottom) / 2;
						break;
					case BOTTOM:
						offset.y = bottom;
						break;
					default:
						break;
				}
				switch (plotter.textAlign) {
					case LEFT:
						offset.x = -bounds.left;
						break;
					case CENTER:
						offset.x = -(bounds.left + bounds.right) / 2;
						break;
					case RIGHT:
						offset.x = -bounds.right;
						break;
					default:
						break;
				}
				RectF rect = new RectF(
						PaintUtil.mapCoordinate(bounds.left, offset.x, 4.0f, 0.0f),
						PaintUtil.mapCoordinate(-bottom, offset.y, 4.0f, 0.0f),
						PaintUtil.mapCoordinate(bounds.right, offset.x, 4.0f, 0.0f),
						PaintUtil.mapCoordinate(-top, offset.y, 4.0f, 0.0f));
				// Bounds are mapped by the canvas's current transform before being cached under
				// this label's index.
				plotter.transformRect(rect);
				while (plotter.labelBounds.size() <= index) {
					plotter.labelBounds.add(null);
				}
				if (plotter.layer != PcbLayer.FRONT_PANEL_LAYER) {
					plotter.labelBounds.set(index, rect);
				}
			}
			else {
				offset = plotter.labelOffsets.get(index);
			}

			PointF translated = transformPoint(new PointF(offset.x / 4.0f + 0.0f, offset.y / 4.0f + 0.0f));
			ComponentCanvas.TextEntry entry = plotter.new TextEntry(text, translated, plotter.textPaint, plotter.layer);
			(usePath ? plotter.rotatedTextEntries : plotter.textEntries).add(entry);
		}
		// pointIndex moves on only after the entry and bounds for this label are recorded.
		endLabel();
		++pointIndex;
	}

	public abstract void endLabel();

	public abstract void beginLabel();

	public abstract PointF transformPoint(PointF p);

	public abstract void translate(float x, float y);

	public abstract void applyMatrix(Matrix matrix);

	@Override
	public float getDrawingRotation() {
		return rotation;
	}

	@Override
	public void setDrawingScale(float scale) {
		this.scale = scale;
	}

	@Override
	public void setTextOffset(float offset) {
		// Only an offset of exactly 0 clears hasGap; the gap itself stays positive.
		hasGap = offset != 0;
		// With offset 1, gap = 2 + 2.3333333 = 4.3333333. With offset 0, hasGap is false and
		// gap is 2.3333333.
		gap = offset / 0.5f + 2.3333333f;
	}

	@Override
	public void drawText(String text, float x, float y) {
		int oldState = state;
		state = 0;
		// Same forced-state pattern as drawValue, but without unescaping.
		drawBaselineText(text, x, y);
		state = oldState;
	}

	@Override
	public void setDrawPinNames(boolean anchorLabel) {
		drawSecondary = anchorLabel;
	}

	@Override
	public void setVerticalText(boolean vertical) {
		// Up and down pin labels overwrite this with false when they finish.
		this.outlined = vertical;
	}

	@Override
	public void setPinNumberAtEnd(boolean atEnd) {
		anchorEnd = atEnd;
	}

	@Override
	public void setDrawPinNumbers(boolean drawPinNumbers) {
		anchorStart = drawPinNumbers;
	}

	@Override
	public void setDrawingRotation(float degrees) {
		rotation = degrees;
	}

	@Override
	public void setUnit(int elementState) {
		// Writes the unit that the gate compares against activeMode.
		state = elementState;
	}

	@Override
	public void setActiveMode(int activeMode) {
		this.activeMode = activeMode;
	}

	@Override
	public void markPinPosition(int index) {
		// Pin numbers are 1-based because they map to slot index-1; 0 or a negative index throws
		// AssertionError.
		if (index <= 0) {
			throw new AssertionError();
		}
		// Unlike the gate in drawPinLabel, this also requires enabled, so a disabled plotter still
		// draws pins but records no anchors.
		if (!enabled || state != activeMode && state != 0) {
			return;
		}
		// Example: index 3 on an empty list adds three nulls, then slot 2 is set.
		while (anchorPoints.size() < index) {
			anchorPoints.add(null);
		}
		PointF offset = new PointF(originX, originY);
		// The stored point is whatever transformPoint returns for the origin as it is now.
		PointF translated = transformPoint(offset);
		anchorPoints.set(index - 1, translated);
	}
}
