/*
 * Turns part descriptions into drawable primitives: load reads a footprint given as an
 * S-expression tree, while parseComponent walks a line-based symbol definition and hands each
 * element line to parseHeader, parseField, parsePolygon, parseRectangle, parseCircle, parseArc,
 * parseText or parsePin. Both paths append to the same public lists of polygons, rectangles,
 * circles, arcs, pins and labels, and pass each measured point to expandBounds, which keeps one
 * bounding box per unit, with index 0 holding the box shared by all units. An instance is
 * constructed, filled by one of the two loaders, and then replayed onto a GraphicsSink by draw or
 * measured through getUnitBounds. Stored coordinates stay in file units (symbol values divided by
 * 10, footprint Y values negated), and draw and expandBounds both double them before use. Head
 * symbols are matched with == against the token constants, so a parsed symbol only matches when it
 * is the same interned instance.
 */
package app.drawing.layout;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.tasks.SExpression;
import app.expr.ParseException;
import app.circuit.parts.PinSide;
import app.circuit.parts.PinKind;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Helper class for parsing a KiCad file.
 */
public class KicadComponent {

	// Paint used for writing out component text. Its style and size
	// are assigned in the constructor
	public static final Paint basePaint = new Paint(ComponentCanvas.templatePaint);

	// Inverted bounds that are replaced by the first measured point
	public static final RectF emptyBounds = new RectF(
			Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE);

	// S-expression tokens
	public static SExpression
			layerFAdhes = PaintUtil.symbol("F.Adhes"),
			layerFFab = PaintUtil.symbol("F.Fab"),
			layerFSilkS = PaintUtil.symbol("F.SilkS"),
			layerFCrtYd = PaintUtil.symbol("F.CrtYd"),
			layerFCu = PaintUtil.symbol("F.Cu"),
			layerFMask = PaintUtil.symbol("F.Mask"),
			layerFPaste = PaintUtil.symbol("F.Paste"),
			layerBFab = PaintUtil.symbol("B.Fab"),
			layerBSilkS = PaintUtil.symbol("B.SilkS"),
			layerBCrtYd = PaintUtil.symbol("B.CrtYd"),
			layerBCu = PaintUtil.symbol("B.Cu"),
			layerBMask = PaintUtil.symbol("B.Mask"),
			layerBPaste = PaintUtil.symbol("B.Paste"),
			layerEdgeCuts = PaintUtil.symbol("Edge.Cuts"),
			layerCmtsUser = PaintUtil.symbol("Cmts.User"),
			layerDwgsUser = PaintUtil.symbol("Dwgs.User"),
			angleToken = PaintUtil.symbol("angle"),
			atToken = PaintUtil.symbol("at"),
			attrToken = PaintUtil.symbol("attr"),
			centerToken = PaintUtil.symbol("center"),
			circleToken = PaintUtil.symbol("circle"),
			clearanceToken = PaintUtil.symbol("clearance"),
			connectToken = PaintUtil.symbol("connect"),
			customToken = PaintUtil.symbol("custom"),
			descrToken = PaintUtil.symbol("descr"),
			drillToken = PaintUtil.symbol("drill"),
			effectsToken = PaintUtil.symbol("effects"),
			endToken = PaintUtil.symbol("end"),
			fontToken = PaintUtil.symbol("font"),
			fpArcToken = PaintUtil.symbol("fp_arc"),
			fpCircleToken = PaintUtil.symbol("fp_circle"),
			fpLineToken = PaintUtil.symbol("fp_line"),
			fpPolyToken = PaintUtil.symbol("fp_poly"),
			fpTextToken = PaintUtil.symbol("fp_text"),
			grCircleToken = PaintUtil.symbol("gr_circle"),
			grPolyToken = PaintUtil.symbol("gr_poly"),
			layerToken = PaintUtil.symbol("layer"),
			modelToken = PaintUtil.symbol("model"),
			npThruHoleToken = PaintUtil.symbol("np_thru_hole"),
			ovalToken = PaintUtil.symbol("oval"),
			padToken = PaintUtil.symbol("pad"),
			primitivesToken = PaintUtil.symbol("primitives"),
			ptsToken = PaintUtil.symbol("pts"),
			rectToken = PaintUtil.symbol("rect"),
			referenceToken = PaintUtil.symbol("reference"),
			roundrectToken = PaintUtil.symbol("roundrect"),
			roundrectRratioToken = PaintUtil.symbol("roundrect_rratio"),
			sizeToken = PaintUtil.symbol("size"),
			smdToken = PaintUtil.symbol("smd"),
			solderMaskMarginToken = PaintUtil.symbol("solder_mask_margin"),
			solderPasteMarginRatioToken = PaintUtil.symbol("solder_paste_margin_ratio"),
			startToken = PaintUtil.symbol("start"),
			tagsToken = PaintUtil.symbol("tags"),
			teditToken = PaintUtil.symbol("tedit"),
			thicknessToken = PaintUtil.symbol("thickness"),
			thruHoleToken = PaintUtil.symbol("thru_hole"),
			userToken = PaintUtil.symbol("user"),
			widthToken = PaintUtil.symbol("width"),
			xyToken = PaintUtil.symbol("xy");

	/**
	 * Symbols are compared with == throughout, so this one only matches list heads that are the
	 * very instance stored here; it is set in the static block below rather than through
	 * PaintUtil.symbol.
	 */
	public static SExpression layersToken;

	static {
		new SExpression.SymbolExpression("hide").intern();
		// The interned instance is kept so that load and readLayers can compare pad option heads
		// such as (layers F.Cu F.Mask) against it by identity.
		layersToken = new SExpression.SymbolExpression("layers").intern();
	}

	// Part name
	public String name;

	// Reference prefix
	public String reference;

	// Number of units in a package
	public int unitCount;
	/**
	 * Index 0 collects points from elements with unit 0, which getUnitBounds merges into every
	 * unit's box; index n collects unit n. Two inverted entries exist from construction, and
	 * expandBounds appends more as higher units arrive.
	 */
	public List<RectF> unitBounds;

	// Graphic elements of the component
	public List<Pin> pins = new ArrayList<>();
	/**
	 * These lists are appended to by load and the parse methods, and draw replays them in a fixed
	 * order: polygons, rectangles, circles, arcs, pins, labels, then the reference and value
	 * fields.
	 */
	public List<Polygon> polygons = new ArrayList<>();
	public List<Rectangle> rectangles = new ArrayList<>();
	public List<Circle> circles = new ArrayList<>();
	public List<Arc> arcs = new ArrayList<>();
	public List<Label> labels = new ArrayList<>();
	public TextItem referenceText;
	/**
	 * False until parseField reads a visible field 0 line, so draw skips the reference for a
	 * component filled only by load.
	 */
	public boolean referenceVisible;
	public TextItem valueText;
	public boolean valueVisible;
	public TextItem footprintText;
	public TextItem datasheetText;
	/**
	 * Holds fields numbered 4 and above at position field number minus 4, each paired with the
	 * token that follows the vertical alignment on its field line.
	 */
	public List<ExtraField> extraFields = new ArrayList<>();

	// Whether the units of the package are locked
	public boolean unitsLocked = true;

	// Whether all pin numbers read so far are positive integers
	public boolean numericPinNumbers = true;

	// List of pin labels read while parsing a symbol
	public List<String> pinNumbers = new ArrayList<>();

	// Whether KiCad symbol prescribes drawing pin names
	public boolean drawPinNames;

	// Whether KiCad symbol prescribes drawing pin numbers
	public boolean drawPinNumbers;

	// Text offset setting for drawing text
	public float textOffset = 1.1666666f;

	/**
	 * Every construction restyles the shared static basePaint, so all existing instances see the
	 * change; the default text items hold basePaint itself, not copies.
	 */
	public KicadComponent() {
		basePaint.setStyle(Paint.Style.FILL);
		basePaint.setTextSize(ComponentCanvas.templatePaint.getTextSize());
		referenceText = new TextItem(0, 10, Paint.Align.CENTER, VerticalAlign.CENTER, false, basePaint);
		valueText = new TextItem(0, -10, Paint.Align.CENTER, VerticalAlign.CENTER, false, basePaint);
		footprintText = new TextItem(0, -20, Paint.Align.CENTER, VerticalAlign.CENTER, false, basePaint);
		datasheetText = new TextItem(0, -20, Paint.Align.CENTER, VerticalAlign.CENTER, false, basePaint);
		// Starts with one unit and two inverted bounds entries, index 0 for shared elements and
		// index 1 for the first unit, so expandBounds with unit 1 needs no growth.
		unitCount = 1;
		unitBounds = new ArrayList<>();
		unitBounds.add(new RectF(emptyBounds));
		unitBounds.add(new RectF(emptyBounds));
	}

	// Draws the component with the given scale
	public void draw(GraphicsSink painter, String reference, String value, float scale,
			LabelSource pinNumberMap) {
		// The painter keeps state across calls (unit, layer, stroke width, fill and text paint),
		// so each element sets what it needs and puts back the fill or text paint it replaced; the
		// caller supplies the reference and value strings, drawn only when their fields are
		// visible.
		painter.setDrawingScale(scale);
		painter.setDrawPinNames(drawPinNames);
		// The text offset is scaled but not doubled, unlike the positions below; e.g. offset 4 at
		// scale 2 gives 8.
		painter.setTextOffset(textOffset * scale);
		for (Polygon polygon : polygons) {
			// Only elements with convert 0 or 1 are drawn; this loop, the three shape loops after
			// it and the pin loop skip any other value.
			if (polygon.convert != 0 && polygon.convert != 1) {
				continue;
			}
			painter.setUnit(polygon.unit);
			Paint paint = painter.getStrokePaint();
			// A copy of the current stroke paint becomes this element's fill paint, and the
			// original is put back after fillPath so the next element starts from the same fill
			// paint.
			Paint polygonPaint = new Paint(paint);
			painter.setStrokeWidth(polygon.width);
			painter.setLayer(polygon.layer);
			painter.setFillPaint(polygonPaint);
			boolean first = true;
			for (PointF point : polygon.points) {
				// Coordinates are doubled (divided by 0.5) and then scaled, the same doubling
				// expandBounds applies; e.g. x = 2.5 at scale 3 becomes 15. The first point moves
				// the pen and the rest draw lines.
				float x = point.x / 0.5f * scale;
				float y = point.y / 0.5f * scale;
				if (first) {
					painter.movePenTo(x, y);
				} else {
					painter.drawLineTo(x, y);
				}
				first = false;
			}
			// Whether the path is filled comes from the element's Opacity; footprint outlines
			// carry TRANSPARENT while fp_poly and pad shapes carry OPAQUE.
			painter.fillPath(polygon.fill);
			painter.setFillPaint(paint);
		}
		for (Rectangle rectangle : rectangles) {
			if (rectangle.convert != 0 && rectangle.convert != 1) {
				continue;
			}
			// The painter's rotation is saved and restored around each rectangle because only
			// rectangles pass their own rotation; every Rectangle built in this class keeps
			// rotation 0.
			float rotation = painter.getDrawingRotation();
			painter.setDrawingRotation(rectangle.rotation);
			painter.setUnit(rectangle.unit);
			Paint paint = painter.getStrokePaint();
			Paint rectanglePaint = new Paint(paint);
			painter.setLayer(rectangle.layer);
			painter.setStrokeWidth(rectangle.width);
			painter.setFillPaint(rectanglePaint);
			painter.drawFilledRect(rectangle.startX / 0.5f * scale, rectangle.startY / 0.5f * scale,
					rectangle.endX / 0.5f * scale, rectangle.endY / 0.5f * scale, rectangle.fill);
			painter.setFillPaint(paint);
			painter.setDrawingRotation(rotation);
		}
		for (Circle circle : circles) {
			if (circle.convert != 0 && circle.convert != 1) {
				continue;
			}
			painter.setUnit(circle.unit);
			Paint paint = painter.getStrokePaint();
			Paint circlePaint = new Paint(paint);
			painter.setLayer(circle.layer);
			painter.setStrokeWidth(circle.width);
			painter.setFillPaint(circlePaint);
			painter.drawCircle(circle.centerX / 0.5f * scale, circle.centerY / 0.5f * scale,
					circle.radius / 0.5f * scale, circle.fill);
			painter.setFillPaint(paint);
		}
		for (Arc arc : arcs) {
			if (arc.convert != 0 && arc.convert != 1) {
				continue;
			}
			painter.setLayer(arc.layer);
			painter.setStrokeWidth(arc.width);
			painter.setUnit(arc.unit);
			Paint paint = painter.getStrokePaint();
			painter.setFillPaint(new Paint(paint));
			// The bounding box is passed as left, top, right, bottom with top at centerY + radius;
			// e.g. center (1, 2) and radius 1 at scale 1 give (0, 6, 4, 2). Angles are in degrees
			// as stored by parseArc or load.
			painter.drawArc((arc.centerX - arc.radius) / 0.5f * scale, (arc.centerY + arc.radius) / 0.5f * scale,
					(arc.centerX + arc.radius) / 0.5f * scale, (arc.centerY - arc.radius) / 0.5f * scale,
					arc.startAngle, arc.sweepAngle, arc.fill);
			painter.setFillPaint(paint);
		}
		// All pins are drawn on PART_LAYER with zero stroke width and a copy of the stroke paint
		// as fill, which is restored after the loop.
		painter.setLayer(PcbLayer.PART_LAYER);
		Paint paint = painter.getStrokePaint();
		painter.setFillPaint(new Paint(paint));
		painter.setStrokeWidth(0);
		for (Pin pin : pins) {
			if (pin.convert != 0 && pin.convert != 1) {
				continue;
			}
			painter.setUnit(pin.unit);
			if (!pin.hidden) {
				painter.movePenTo(pin.posX / 0.5f * scale, pin.posY / 0.5f * scale);
				Paint textPaint = painter.getTextPaint();
				// Each pin gets a scaled copy of its number font, so the stored Paint keeps its
				// unscaled size across repeated draws; the previous text paint is put back
				// afterwards.
				Paint pinPaint = new Paint(pin.numberFont);
				pinPaint.setTextSize(pinPaint.getTextSize() * scale);
				painter.setTextPaint(pinPaint);
				// When pinNumberMap reports ready, the pin's own number text is shown; otherwise
				// the map supplies a label for the numeric number assigned in parseComponent. The
				// pin length is doubled and scaled like positions.
				painter.drawPinLabel(
						pinNumberMap.isReady() ? pin.numberText : pinNumberMap.labelFor(pin.number),
						pin.number, pin.name, pin.length / 0.5f * scale, pin.orientation, pin.shape);
				painter.setTextPaint(textPaint);
			}
		}
		painter.setFillPaint(paint);
		for (Label label : labels) {
			painter.setUnit(label.unit);
			painter.setLayer(null);
			TextItem item = label.item;
			String text = label.text;
			painter.setTextAlign(item.align, item.verticalAlign);
			painter.setVerticalText(item.vertical);
			// As with pins, the label font is copied before scaling so that draw can be called
			// repeatedly at different scales.
			Paint labelPaint = new Paint(item.font);
			labelPaint.setTextSize(item.font.getTextSize() * scale);
			painter.setTextPaint(labelPaint);
			painter.setLayer(item.layer);
			painter.drawBaselineText(text, item.x / 0.5f * scale, item.y / 0.5f * scale);
		}
		// Fields come after all body elements; field 0 routes to drawText and field 1 to
		// drawValue.
		if (referenceVisible) {
			drawField(painter, referenceText, reference, 0, scale);
		}
		if (valueVisible) {
			drawField(painter, valueText, value, 1, scale);
		}
	}

	// Draws the reference (field 0) or the value (field 1)
	public void drawField(GraphicsSink painter, TextItem textItem, String text, int field, float scale) {
		// Applies alignment, orientation, a scaled copy of the font and the item's layer before
		// drawing at the doubled, scaled position; a field other than 0 or 1 throws
		// AssertionError.
		painter.setTextAlign(textItem.align, textItem.verticalAlign);
		painter.setVerticalText(textItem.vertical);
		Paint paint = new Paint(textItem.font);
		paint.setTextSize(textItem.font.getTextSize() * scale);
		painter.setTextPaint(paint);
		painter.setLayer(textItem.layer);
		switch (field) {
			case 0:
				painter.drawText(text, textItem.x / 0.5f * scale, textItem.y / 0.5f * scale);
				break;
			case 1:
				painter.drawValue(text, textItem.x / 0.5f * scale, textItem.y / 0.5f * scale);
				break;
			default:
				throw new AssertionError();
		}
	}

	/**
	 * The argument must be a list of footprint entries; non-list items are skipped and each list
	 * is dispatched on its head symbol. Text, lines, circles, arcs and polygons are stored with Y
	 * negated and front copper moved to SMD_PAD; pads expand into circles, rectangles, polygons
	 * and a number label; header entries are ignored and unknown entries only raise a message.
	 * Every bounds update here goes to unit 0 with convert 0.
	 */
	public void load(SExpression sExpression) throws ParseException {
		// Fixed choices for every entry below: drill holes go on the drill layer, filled shapes
		// use OPAQUE, outline-only shapes use TRANSPARENT, and the two mask layers decide where
		// solder mask margins apply.
		PcbLayer drillLayer = PcbLayer.drill;
		VerticalAlign verticalAlign = VerticalAlign.CENTER;
		Opacity fillAndStrokeOpacity = Opacity.OPAQUE;
		Opacity strokeOpacity = Opacity.TRANSPARENT;
		PcbLayer frontMaskLayer = PcbLayer.F_Mask;
		PcbLayer backMaskLayer = PcbLayer.B_Mask;
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("SExpression expected");
		}
		// Text of the latest reference fp_text, so a later user text reading %R can repeat it; a
		// %R seen before any reference text stays as written.
		String lastFpText = null;
		for (SExpression module : ((SExpression.ListExpression) sExpression).getItems()) {
			if (module instanceof SExpression.ListExpression) {
				SExpression[] items =
						((SExpression.ListExpression) module).getItems();
				// Expected form is (fp_text type text (at ...) (layer ...) [extra] (effects (font
				// (size ...) (thickness ...)))): the layer is always the fifth item and effects
				// the last, and a seventh item between them is not read.
				if (items[0] == fpTextToken) {
					// Draw a text element
					if (items.length != 6 && items.length != 7) {
						throw new ParseException("fp_text takes 6 or 7 arguments");
					}

					// Get measurements
					SExpression type = items[1];
					// The text is taken from the expression's toString form.
					String text = items[2].toString();
					Transform transform = readAt(atToken, items[3]);
					// Unsupported angles only show a message; the text is still added and laid out
					// as horizontal.
					if (transform.rotation != 0 && transform.rotation != 90 &&
							transform.rotation != 180 && transform.rotation != -90 &&
							transform.rotation != 270) {
						SimulatorService.showMessage(transform.rotation + " degree text rotation is not implemented");
					}

					if (!(items[items.length - 1] instanceof SExpression.ListExpression)) {
						throw new ParseException("List expected");
					}
					SExpression.ListExpression effects =
							(SExpression.ListExpression) items[items.length - 1];
					SExpression[] effectsItems = effects.getItems();
					// effects must hold exactly one font entry; any additional member makes the
					// whole load fail.
					if (effectsItems.length != 2) {
						throw new ParseException("effects takes 2 arguments");
					}
					if (effectsItems[0] != effectsToken) {
						throw new ParseException("effects expected");
					}
					if (!(effectsItems[1] instanceof SExpression.ListExpression)) {
						throw new ParseException("List expected");
					}
					SExpression.ListExpression fontExpression =
							(SExpression.ListExpression) effectsItems[1];
					SExpression[] fontItems = fontExpression.getItems();
					if (fontItems.length != 3) {
						throw new ParseException("font takes 3 arguments");
					}
					// A wrong head here only raises a message; parsing carries on with the next
					// two members as size and thickness.
					if (fontItems[0] != fontToken) {
						SimulatorService.showMessage("font expected");
					}
					if (!(fontItems[1] instanceof SExpression.ListExpression)) {
						throw new ParseException("List expected");
					}
					PointF sizePoint = readPoint(sizeToken, fontItems[1]);
					// Only the size x value sets the font size; a different y value is reported
					// and then ignored.
					if (sizePoint.x != sizePoint.y) {
						SimulatorService.showMessage("Changing text aspect ratio is not implemented");
					}
					// E.g. a size of 1 gives 1 × 4 × 1.6 = 6.4.
					float fontSize = sizePoint.x *
							4f *     // Convert drawing units to points
							1.6f;
					// Reading thickness checks the entry's form and throws ParseException if it is
					// malformed, though the value does not affect the paint.
					float thickness = readNamedFloat(thicknessToken, fontItems[2]);
					Paint textPaint = new Paint(basePaint);
					textPaint.setTextSize(fontSize);
					PcbLayer layer = readLayer(layerToken, items[4]);

					// Y is negated like every stored footprint coordinate; the text counts as
					// vertical for 90, -90 and 270 degrees and is centred both ways.
					TextItem textItem = new TextItem(
							transform.offsetX,
							-transform.offsetY,
							Paint.Align.CENTER,
							verticalAlign,
							(transform.rotation == 90 || transform.rotation == -90 || transform.rotation == 270),
							textPaint);
					// Replace %R with the reference text
					if (type == userToken && text.toLowerCase(Locale.ENGLISH).equals("%r") &&
							lastFpText != null) {
						text = lastFpText;
					}

					// Store the text item
					Label label = new Label(textItem, text, 0);

					// Use a generic pad layer
					if (layer == PcbLayer.F_Cu) {
						// Front copper is drawn on the generic SMD_PAD layer; the same remap is
						// applied to lines, circles, arcs and polygons below.
						layer = PcbLayer.SMD_PAD;
					}
					textItem.layer = layer;
					labels.add(label);

					if (type == referenceToken)
						lastFpText = text;
				} else if (items[0] == fpLineToken) {
					// Expected form is (fp_line (start x y) (end x y) (layer L) (width w)), in
					// exactly that order.
					if (items.length != 5) {
						throw new ParseException("fp_line takes 5 arguments");
					}
					PointF start = readPoint(startToken, items[1]);
					PointF end = readPoint(endToken, items[2]);
					float penWidth = readNamedFloat(widthToken, items[4]);
					PcbLayer layer = readLayer(layerToken, items[3]);
					// A line becomes an unfilled two-point polygon in unit 0 with convert 0,
					// stroked by draw with the given width.
					Polygon polygon = new Polygon();
					polygon.unit = 0;
					polygon.convert = 0;
					polygon.width = penWidth;
					if (layer == PcbLayer.F_Cu) {
						layer = PcbLayer.SMD_PAD;
					}
					polygon.layer = layer;
					// Bounds and stored points both use the negated Y so they agree; e.g. start
					// (1, 2) is stored as (1, -2).
					expandBounds(start.x, -start.y, 0, 0);
					polygon.points.add(new PointF(start.x, -start.y));
					expandBounds(end.x, -end.y, 0, 0);
					polygon.points.add(new PointF(end.x, -end.y));
					polygon.fill = strokeOpacity;
					polygons.add(polygon);
				} else if (items[0] == fpCircleToken) {
					// Members are read by position as (center ...), (end ...), (layer ...), (width
					// ...), without a length check.
					PointF center = readPoint(centerToken, items[1]);
					PointF end = readPoint(endToken, items[2]);
					PcbLayer layer = readLayer(layerToken, items[3]);
					float width = readNamedFloat(widthToken, items[4]);
					// The radius is the distance from center to end; e.g. center (0, 0) and end
					// (3, 4) give 5.
					float r = (float) Math.sqrt(
							(end.y - center.y) * (end.y - center.y) +
							(end.x - center.x) * (end.x - center.x));
					// The bounds use the end point and its mirror through the center; for the
					// example above these are (3, 4) and (-3, -4), stored with Y negated as (3,
					// -4) and (-3, 4).
					PointF corner = new PointF(
							center.x - (end.x - center.x),
							center.y - (end.y - center.y));
					expandBounds(corner.x, -corner.y, 0, 0);
					expandBounds(end.x, -end.y, 0, 0);
					if (layer == PcbLayer.F_Cu) {
						layer = PcbLayer.SMD_PAD;
					}
					Circle circle = new Circle(center.x, -center.y, r, strokeOpacity, 0,
							layer, width);
					circle.convert = 0;
					circles.add(circle);
				} else if (items[0] == fpArcToken) {
					// Members are read by position as (start ...), (end ...), (angle ...), (layer
					// ...), (width ...); start is used as the arc's center and the distance to end
					// as its radius.
					PointF start = readPoint(startToken, items[1]);
					PointF end = readPoint(endToken, items[2]);
					float angle = readNamedFloat(angleToken, items[3]);
					PcbLayer layer = readLayer(layerToken, items[4]);
					float penWidth = readNamedFloat(widthToken, items[5]);

					PointF mid = new PointF(
							end.x - start.x,
							end.y - start.y);
					if (angle > 360) {
						// This arc is erroneous, just substitute a circle
						angle = 360;
					}

					// midAngle is the direction of end seen from start with Y flipped, in degrees
					// from 0 to 360; e.g. start (0, 0) and end (1, 1) give 180 - (-135) = 315. A
					// positive sweep moves the start angle back by the sweep so the arc ends at
					// that direction, e.g. 90 gives 225; a negative sweep keeps 315 and uses its
					// magnitude.
					float midAngle = 180 - (float) (Math.atan2(-(end.y - start.y), -(end.x - start.x)) * 180 / Math.PI);
					if (angle < 0) {
						angle = -angle;
					} else {
						midAngle -= angle;
					}
					// Wrapping keeps the start angle non-negative; e.g. a direction of 30 with a
					// sweep of 90 gives -60, stored as 300.
					if (midAngle < 0) {
						midAngle += 360;
					}
					if (midAngle < 0)
						midAngle += 360;

					// Only start and end enter the bounds.
					expandBounds(start.x, -start.y, 0, 0);
					expandBounds(end.x, -end.y, 0, 0);
					// mid holds the end-minus-start vector, so this is the radius; e.g. (1, 1)
					// gives about 1.414.
					float radius = (float) Math.sqrt(mid.y * mid.y + mid.x * mid.x);
					if (layer == PcbLayer.F_Cu) {
						layer = PcbLayer.SMD_PAD;
					}
					// The center Y is negated like other footprint coordinates.
					Arc arc = new Arc(start.x, -start.y, radius,
							midAngle, angle, strokeOpacity, 0, layer,
							penWidth);
					arc.convert = 0;
					arcs.add(arc);
				} else if (items[0] == fpPolyToken) {
					// Expected form is (fp_poly (pts (xy ...) ...) (layer L) (width w)); the
					// polygon is filled with OPAQUE.
					if (items.length != 4) {
						throw new ParseException("fp_poly takes 4 arguments");
					}
					List<PointF> points = readPoints(ptsToken, items[1]);
					float width = readNamedFloat(widthToken, items[3]);
					PcbLayer layer = readLayer(layerToken, items[2]);
					Polygon polygon = new Polygon();
					polygon.unit = 0;
					polygon.convert = 0;
					polygon.width = width;
					if (layer == PcbLayer.F_Cu) {
						layer = PcbLayer.SMD_PAD;
					}
					polygon.layer = layer;
					for (PointF point : points) {
						expandBounds(point.x, -point.y, 0, 0);
						polygon.points.add(new PointF(point.x, -point.y));
					}
					polygon.fill = fillAndStrokeOpacity;
					polygons.add(polygon);
				} else if (items[0] == layerToken ||
						items[0] == teditToken ||
						items[0] == descrToken ||
						items[0] == tagsToken ||
						items[0] == attrToken ||
						items[0] == modelToken) {
					// Do nothing. This is header information
				} else if (items[0] == padToken) {
					// Expected form is (pad number type shape option...) with every option a list;
					// number is kept as text for the label, and at, layers and size must appear
					// among the options.
					if (items.length < 4) {
						throw new ParseException("A pad takes at least 4 arguments");
					}
					String pinNumber = items[1].toString();

					SExpression type = items[2];
					// An unknown pad type only raises a message; such a pad still gets a drill
					// hole if one is given, no SMD_PAD remap for front copper, and the smaller
					// label font.
					if (type != smdToken && type != thruHoleToken && type != connectToken && type != npThruHoleToken) {
						SimulatorService.showMessage("Unrecognized pad type - " + items[2]);
					}
					SExpression shape = items[3];
					PointF size = null;
					Transform transform = null;
					List<PcbLayer> layers = null;
					Float drillSize = null;
					// These locals shadow the fields and hold custom primitives in pad
					// coordinates, without Y negation, until the custom shape branch transforms
					// them into the fields.
					List<Polygon> polygons = new ArrayList<>();
					List<Circle> circles = new ArrayList<>();
					PointF drillSize2 = null;
					// The default mask margin is 0.05 × 4 = 0.2 unless a solder_mask_margin option
					// replaces it.
					float solderMaskMargin = 0.05f * 4;
					// Stays null unless roundrect_rratio appears; a roundrect pad without it gets
					// no shape.
					Float roundrectRatio = null;
					// Options are dispatched first on layers and primitives by identity, then by
					// member count: two members for single values, three for size and an unrotated
					// at, four for a rotated at or an oval drill.
					for (int i = 4; i < items.length; ++i) {
						if (!(items[i] instanceof SExpression.ListExpression)) {
							throw new ParseException("List expected");
						}
						SExpression[] arr = ((SExpression.ListExpression) items[i]).getItems();
						if (arr.length < 2) {
							// Only a message is shown; arr[0] is still read on the next line.
							SimulatorService.showMessage("An argument must have at least 2 members");
						}
						String firstExpressionString = arr[0].toString();
						if (arr[0] == layersToken) {
							layers = readLayers(layersToken, items[i]);
						} else if (arr[0] == primitivesToken) {
							// Every primitive must be gr_poly or gr_circle; anything else aborts
							// the load.
							for (int j = 1; j < arr.length; ++j) {
								SExpression.ListExpression primitive = (SExpression.ListExpression) arr[j];
								SExpression[] prim = primitive.getItems();
								if (!(arr[j] instanceof SExpression.ListExpression)) {
									throw new ParseException("List expected");
								}
								if (prim[0] == grPolyToken) {
									if (prim.length != 3) {
										throw new ParseException("gr_poly takes 3 arguments");
									}
									float penWidth = readNamedFloat(widthToken, prim[2]);

									Polygon polygon = new Polygon();
									polygon.unit = 0;
									polygon.convert = 0;
									polygon.width = penWidth;
									// Assume all polygons exist on all layers
									for (PointF p : readPoints(ptsToken, prim[1])) {
										// Primitive points keep the file's Y direction;
										// transformPoints negates Y later.
										polygon.points.add(new PointF(p.x, p.y));
									}
									polygons.add(polygon);
								} else if (prim[0] == grCircleToken) {
									if (prim.length != 4) {
										throw new ParseException("gr_circle takes 4 arguments");
									}
									PointF center = readPoint(centerToken, prim[1]);
									PointF end = readPoint(endToken, prim[2]);
									float penWidth = readNamedFloat(widthToken, prim[3]);
									float r = (float) Math.sqrt(
											(end.y - center.y) * (end.y - center.y) +
													(end.x - center.x) * (end.x - center.x));
									// Fill and layer stay null because only the center, radius and
									// width of this template are copied into the shapes built in
									// the custom branch.
									Circle circle = new Circle(center.x, center.y, r, null, 0, null,
											penWidth);
									circle.convert = 0;
									circles.add(circle);
								} else {
									throw new ParseException("gr_poly expected");
								}
							}
						} else if (arr.length == 2) {
							// Names are compared as strings here, then re-read through
							// readNamedFloat, which checks the head token by identity.
							if (firstExpressionString.equals("solder_mask_margin")) {
								solderMaskMargin = readNamedFloat(solderMaskMarginToken, items[i]);
							} else if (firstExpressionString.equals("drill")) {
								drillSize = readNamedFloat(drillToken, items[i]);
							} else if (firstExpressionString.equals("clearance")) {
								float clearance = readNamedFloat(clearanceToken, items[i]);
								// Clearance is not used
							} else if (firstExpressionString.equals("solder_paste_margin_ratio")) {
								float solderPasteMarginRatio = readNamedFloat(solderPasteMarginRatioToken, items[i]);
								// Solder paste margin ratio is not used
							} else if (firstExpressionString.equals("roundrect_rratio")) {
								roundrectRatio = readNamedFloat(roundrectRratioToken, items[i]);
							} else if (!firstExpressionString.equals("zone_connect")) {
								SimulatorService.showMessage(items[i].toCompactString() + " is not implemented");
							}
						} else if (arr.length == 3) {
							// A three-member at has no rotation, so readAt sets 0; options is
							// accepted silently and any other three-member option aborts the load.
							if (firstExpressionString.equals("size")) {
								size = readPoint(sizeToken, items[i]);
							} else if (firstExpressionString.equals("at")) {
								transform = readAt(atToken, items[i]);
							} else if (!firstExpressionString.equals("options")) {
								throw new ParseException(items[i].toCompactString() +  " is not implemented");
							}
						} else if (arr.length == 4) {
							// A four-member at carries a rotation; a four-member drill is only
							// understood as (drill oval w h), stored as an oval drill size.
							if (firstExpressionString.equals("at")) {
								transform = readAt(atToken, items[i]);
							} else if (!firstExpressionString.equals("drill")) {
								SimulatorService.showMessage(items[i].toCompactString() + " is not implemented");
							} else if (arr[1] == ovalToken) {
								drillSize2 = new PointF(readNumber(arr[2]), readNumber(arr[3]));
							} else {
								SimulatorService.showMessage(items[i].toCompactString() + " is not implemented");
							}
						} else {
							SimulatorService.showMessage("An argument cannot have more than 4 members");
						}
					}
					// These three options are required; a pad lacking any of them aborts the load.
					if (transform == null)
						throw new ParseException("A pad requires an at argument");
					if (layers == null)
						throw new ParseException("A pad requires a layers argument");
					if (size == null)
						throw new ParseException("A pad requires a size argument");

					// Swap the axes of pads rotated by 90 or 270 degrees
					if (transform.rotation == 90 || transform.rotation == 270) {
						// For 90 and 270 degrees the size, oval drill and custom primitives have x
						// and y exchanged and the rotation drops by 90; e.g. at 90 with size (2,
						// 1) becomes size (1, 2) at 0, while 270 becomes 180 and is handled by the
						// next step.
						size = new PointF(size.y, size.x);
						if (drillSize2 != null)
							drillSize2 = new PointF(drillSize2.y, drillSize2.x);
						for (Polygon polygon : polygons) {
							List<PointF> points = new ArrayList<>();
							for (PointF oldPoint : polygon.points) {
								points.add(new PointF(
										oldPoint.y,
										oldPoint.x));
							}
							polygon.points = points;
						}
						for (Circle circle : circles) {
							float oldX = circle.centerX;
							circle.centerX = circle.centerY;
							circle.centerY = oldX;
						}
						transform = new Transform(transform.offsetX, transform.offsetY,
								transform.rotation - 90);
					}
					// A 180-degree pad negates its custom primitives and resets rotation to 0,
					// leaving size and drill sizes unchanged; a 270 pad arrives here as 180 after
					// the exchange above.
					if (transform.rotation == 180) {
						for (Polygon polygon : polygons) {
							List<PointF> points = new ArrayList<>();
							for (PointF oldPoint : polygon.points) {
								points.add(new PointF(-oldPoint.x, -oldPoint.y));
							}
							polygon.points = points;
						}
						for (Circle circle : circles) {
							circle.centerX = -circle.centerX;
							circle.centerY = -circle.centerY;
						}
						transform = new Transform(transform.offsetX, transform.offsetY, 0);
					}

					// Angles other than the handled ones stay in transform and are applied through
					// transformPoints; a message is shown unless the pad is oval.
					if (transform.rotation != 0 && transform.rotation != 90 &&
							transform.rotation != 180 && transform.rotation != 270 &&
							shape != ovalToken) {
						SimulatorService.showMessage(transform.rotation + " degree rotation is not implemented");
					}

					// Measure the pad body
					float left = -size.x / 2f;
					// left, right, top and bottom describe the pad outline centred on the origin,
					// top reducing to size.y / 2 and bottom to -size.y / 2; the five points close
					// the outline by repeating the first corner.
					float right = size.x / 2f;
					float top = -(-size.y / 2f);
					float bottom = -(size.y / 2f);
					List<PointF> bodyPoints = new ArrayList<>();
					bodyPoints.add(new PointF(left, bottom));
					bodyPoints.add(new PointF(left, top));
					bodyPoints.add(new PointF(right, top));
					bodyPoints.add(new PointF(right, bottom));
					bodyPoints.add(new PointF(left, bottom));
					// The transformed outline expands unit 0's bounds and is reused as the mask
					// outline of custom pads on mask layers.
					List<PointF> transformedBodyPoints = transformPoints(bodyPoints, transform);
					for (PointF tr : transformedBodyPoints) {
						expandBounds(tr.x, tr.y, 0, 0);
					}

					// Drill hole
					if (drillSize != null & type != npThruHoleToken) {
						// A round drill is a filled circle of half the drill diameter at the pad
						// position with Y negated; np_thru_hole pads get no drill shape here.
						float drillSizePts = drillSize / 2f;
						Circle circle = new Circle(transform.offsetX, -transform.offsetY,
								drillSizePts, fillAndStrokeOpacity, 0,
								drillLayer, 0);
						this.circles.add(circle);
					}

					// Oval drill hole
					if (drillSize2 != null & type != npThruHoleToken) {
						// Oval drills use the drill layer through addOval, which applies any
						// leftover rotation.
						addOval(drillLayer, transform, drillSize2);
					}

					// Draw layer elements
					float margin = solderMaskMargin;
					// Mask layers get a margin only when the pad also has copper on the same side;
					// e.g. layers F.Cu and F.Mask with margin 0.2 make the F.Mask circle 0.2
					// larger in radius, or other shapes 0.4 larger in each dimension.
					float maskMargin1 = layers.contains(PcbLayer.F_Cu) ? margin : 0;
					float maskMargin2 = layers.contains(PcbLayer.B_Cu) ? margin : 0;

					// Draw the pad
					if (shape == circleToken) {
						// Circle pad
						for (PcbLayer sourceLayer : layers) {
							// Layer choice repeated in every shape branch: front copper on an smd
							// pad draws on SMD_PAD, a connect pad draws its pad shapes on SMD_PAD,
							// and other layers keep their own.
							PcbLayer layerToDraw = sourceLayer == PcbLayer.F_Cu && type == smdToken ?
									PcbLayer.SMD_PAD : sourceLayer;
							if (type == connectToken)
								layerToDraw = PcbLayer.SMD_PAD;
							float marginSize = 0;
							if (sourceLayer == frontMaskLayer) {
								marginSize = maskMargin1;
							} else if (sourceLayer == backMaskLayer) {
								marginSize = maskMargin2;
							}

							// Generate circle primitive
							Circle circle = new Circle(transform.offsetX, -transform.offsetY,
									marginSize + size.x / 2f, fillAndStrokeOpacity, 0,
									layerToDraw, 0);
							this.circles.add(circle);
						}
					} else if (shape == ovalToken) {
						// Oval pad
						for (PcbLayer sourceLayer : layers) {
							PcbLayer layerToDraw = sourceLayer == PcbLayer.F_Cu && type == smdToken ?
									PcbLayer.SMD_PAD : sourceLayer;
							if (type == connectToken)
								layerToDraw = PcbLayer.SMD_PAD;
							float marginSize1 = 0;
							if (sourceLayer == frontMaskLayer) {
								marginSize1 = maskMargin1;
							} else if (sourceLayer == backMaskLayer) {
								marginSize1 = maskMargin2;
							}
							float marginSize2 = 0;
							if (sourceLayer == frontMaskLayer) {
								marginSize2 = maskMargin1;
							} else if (sourceLayer == backMaskLayer) {
								marginSize2 = maskMargin2;
							}
							// The margin is added on both sides; e.g. size (1.5, 2.5) on F.Mask
							// with margin 0.2 gives (1.9, 2.9).
							addOval(layerToDraw, transform,
									new PointF(2 * marginSize1 + size.x, 2 * marginSize2 + size.y));
						}
					} else if (shape == rectToken) {
						// Rectangular pad
						for (PcbLayer sourceLayer : layers) {
							PcbLayer layerToDraw = sourceLayer == PcbLayer.F_Cu && type == smdToken ?
									PcbLayer.SMD_PAD : sourceLayer;
							if (type == connectToken)
								layerToDraw = PcbLayer.SMD_PAD;
							float marginSize1 = 0;
							if (sourceLayer == frontMaskLayer) {
								marginSize1 = maskMargin1;
							} else if (sourceLayer == backMaskLayer) {
								marginSize1 = maskMargin2;
							}
							float marginSize2 = 0;
							if (sourceLayer == frontMaskLayer) {
								marginSize2 = maskMargin1;
							} else if (sourceLayer == backMaskLayer) {
								marginSize2 = maskMargin2;
							}
							// addRect draws an axis-aligned Rectangle for rotation 0 and a rotated
							// polygon otherwise.
							addRect(layerToDraw, transform,
									new PointF(2 * marginSize1 + size.x, 2 * marginSize2 + size.y));
						}
					} else if (shape == roundrectToken) {
						// Rounded rectangular pad
						if (roundrectRatio == null) {
							SimulatorService.showMessage("roundrect_rratio expected");
						} else {
							for (PcbLayer sourceLayer : layers) {
								PcbLayer layerToDraw = sourceLayer == PcbLayer.F_Cu && type == smdToken ?
										PcbLayer.SMD_PAD : sourceLayer;
								if (type == connectToken)
									layerToDraw = PcbLayer.SMD_PAD;
								float marginSize1 = 0;
								if (sourceLayer == frontMaskLayer) {
									marginSize1 = maskMargin1;
								} else if (sourceLayer == backMaskLayer) {
									marginSize1 = maskMargin2;
								}
								float marginSize2 = 0;
								if (sourceLayer == frontMaskLayer) {
									marginSize2 = maskMargin1;
								} else if (sourceLayer == backMaskLayer) {
									marginSize2 = maskMargin2;
								}
								// The ratio scales the shorter side to give the corner radius
								// inside addRoundRect.
								addRoundRect(layerToDraw, transform,
										new PointF(2 * marginSize1 + size.x, 2 * marginSize2 + size.y),
										roundrectRatio);
							}
						}
					} else if (shape == customToken) {
						// A pad with a custom shape
						for (PcbLayer sourceLayer : layers) {
							// Each custom primitive is transformed to footprint coordinates and
							// copied once per pad layer, so a pad on three layers yields three
							// copies of every primitive.
							for (Polygon polygon : polygons) {
								List<PointF> transformedPolygonPoints =
										transformPoints(polygon.points, transform);
								// Measure the copper polygon
								for (PointF tr : transformedPolygonPoints) {
									expandBounds(tr.x, tr.y, 0, 0);
								}

								// Draw the copper polygon
								Polygon polygonCopy = new Polygon();
								polygonCopy.layer = sourceLayer == PcbLayer.F_Cu && type == smdToken ?
										PcbLayer.SMD_PAD : sourceLayer;
								if (type == connectToken)
									polygonCopy.layer = PcbLayer.SMD_PAD;
								polygonCopy.width = polygon.width;
								polygonCopy.fill = fillAndStrokeOpacity;
								polygonCopy.convert = 0;
								polygonCopy.unit = 0;
								polygonCopy.points = transformedPolygonPoints;
								this.polygons.add(polygonCopy);

								// On a mask layer of a side that has copper, an outline of the
								// primitive is added; a stroke of width 2 × margin reaches margin
								// on each side of the edge.
								if (sourceLayer == frontMaskLayer && layers.contains(PcbLayer.F_Cu) ||
										sourceLayer == backMaskLayer && layers.contains(PcbLayer.B_Cu)) {
									// Draw the solder mask polygon
									Polygon displayPolygon = new Polygon();
									List<PointF> newPolygonPoints = new ArrayList<>(transformedPolygonPoints);
									// Repeating the first point closes the outline; readPoints
									// requires at least two points, so get(0) exists.
									newPolygonPoints.add(transformedPolygonPoints.get(0));
									displayPolygon.layer = sourceLayer;
									displayPolygon.width = 2 * margin;
									displayPolygon.fill = strokeOpacity;
									displayPolygon.convert = 0;
									displayPolygon.unit = 0;
									displayPolygon.points = newPolygonPoints;
									this.polygons.add(displayPolygon);
								}
							}

							// Circle primitives have their center transformed, and on mask layers
							// their radius grows by the side's margin; the bounds use the radius
							// without margin.
							for (Circle circleTemplate : circles) {
								List<PointF> centerPoints = new ArrayList<>();
								centerPoints.add(new PointF(circleTemplate.centerX, circleTemplate.centerY));
								PointF center = transformPoints(centerPoints, transform).get(0);

								// Draw the copper circle
								float marginSize1 = 0;
								if (sourceLayer == frontMaskLayer) {
									marginSize1 = maskMargin1;
								} else if (sourceLayer == backMaskLayer) {
									marginSize1 = maskMargin2;
								}
								Circle circle = new Circle(center.x, center.y, marginSize1 + circleTemplate.radius,
										fillAndStrokeOpacity, 0,
										sourceLayer == PcbLayer.F_Cu && type == smdToken ?
												PcbLayer.SMD_PAD : sourceLayer,
										circleTemplate.width);
								if (type == connectToken) {
									circle.layer = PcbLayer.SMD_PAD;
								}
								circle.convert = 0;
								this.circles.add(circle);

								// Measure the copper circle
								expandBounds(center.x - circleTemplate.radius,
										center.y - circleTemplate.radius, 0, 0);
								expandBounds(center.x + circleTemplate.radius,
										center.y + circleTemplate.radius, 0, 0);
							}

							// Mask layers also get the pad's body outline as a stroked polygon;
							// all of these share the same transformedBodyPoints list.
							if (sourceLayer == frontMaskLayer || sourceLayer == backMaskLayer) {
								// Draw the solder mask polygon
								Polygon displayPolygon = new Polygon();
								displayPolygon.layer = sourceLayer;
								displayPolygon.width = 2 * margin;
								displayPolygon.fill = strokeOpacity;
								displayPolygon.convert = 0;
								displayPolygon.unit = 0;
								displayPolygon.points = transformedBodyPoints;
								this.polygons.add(displayPolygon);
							}

							// Draw the pad
							addRect(sourceLayer == PcbLayer.F_Cu && type == smdToken || type == connectToken ?
									PcbLayer.SMD_PAD : sourceLayer, transform, size);
						}
					} else {
						// Unknown shapes only raise a message; the drill and the number label are
						// still produced.
						SimulatorService.showMessage(module.toCompactString() + " pad is not implemented");
					}

					// Draw the pad name
					float padFontSize;
					// Hole pads get a label font twice the size of other pads (2.6666667 versus
					// 1.3333334).
					if (type == thruHoleToken || type == npThruHoleToken) {
						padFontSize = 2.6666667f;
					} else {
						padFontSize = 1.3333334f;
					}
					Paint textPaint = new Paint(basePaint);
					textPaint.setTextSize(padFontSize);
					TextItem textItem = new TextItem(
							transform.offsetX,
							-transform.offsetY,
							Paint.Align.CENTER,
							verticalAlign,
							false,
							textPaint);
					// Pad numbers sit on PART_LAYER centred on the pad position, with Y negated.
					textItem.layer = PcbLayer.PART_LAYER;
					Label label = new Label(textItem, pinNumber, 0);
					labels.add(label);
				}
				else if (items[0] == solderMaskMarginToken) {
					SExpression parameter = module;
					// Read to check the entry's form, so a malformed footprint-level
					// solder_mask_margin aborts the load.
					float solderMaskMargin = readNamedFloat(solderMaskMarginToken, parameter);
					// Solder mask margin is not used
				}
				else if (items[0] == atToken) {
					// A module level at entry is ignored
				}
				else {
					// Unrecognised entries only raise a message so that the rest of the footprint
					// still loads.
					SimulatorService.showMessage(module.toCompactString() + " command is not implemented");
				}
			}
		}
	}

	/**
	 * line must already hold the DEF line; the reader is then consumed through ENDDEF. Every read
	 * skips lines starting with #, and the expected order is DEF, optional ALIAS, field lines,
	 * optional ALIAS, optional $FPLIST block, DRAW, element lines, ENDDRAW, ENDDEF. Only
	 * IOException is wrapped; number and assertion errors from the helpers propagate unchanged.
	 */
	public void parseComponent(BufferedReader reader, String line)
			throws ParseException {
		try {
			// The loop ends after one definition because line equals ENDDEF once the final check
			// below passes.
			while (!line.equals("ENDDEF")) {
				// Parse DEF line
				if (!line.startsWith("DEF ")) {
					throw new ParseException("DEF expected");
				}
				parseHeader(line);

				// Skip an alias list
				do {
					// Reads the first line after DEF; an ALIAS line may follow directly.
					line = reader.readLine();
				} while (line.startsWith("#"));
				if (line.startsWith("ALIAS ")) {
					do {
						line = reader.readLine();
					} while (line.startsWith("#"));
				}

				// Parse field lines
				while (line.startsWith("F")) {
					// Every line starting with F is treated as a field, so field lines must come
					// before any other line starting with F.
					parseField(line);
					do {
						line = reader.readLine();
					} while (line.startsWith("#"));
				}

				// Skip an alias list
				if (line.startsWith("ALIAS ")) {
					do {
						line = reader.readLine();
					} while (line.startsWith("#"));
				}

				// Skip the footprint list
				if (line.equals("$FPLIST")) {
					do {
						line = reader.readLine();
					} while (line.startsWith("#"));
					// Footprint filter lines are read and discarded up to $ENDFPLIST, after which
					// the following line is fetched.
					while (!line.equals("$ENDFPLIST")) {
						do {
							line = reader.readLine();
						} while (line.startsWith("#"));
					}
					do {
						line = reader.readLine();
					} while (line.startsWith("#"));
				}

				// Look for the DRAW line
				if (!line.equals("DRAW")) {
					throw new ParseException("DRAW expected - " + line);
				}

				// Parse draw elements
				do {
					line = reader.readLine();
				} while (line.startsWith("#"));
				// Element lines are dispatched on their first letter and a space; any other line
				// aborts with the offending text.
				while (!line.equals("ENDDRAW")) {
					if (line.startsWith("P ")) {
						parsePolygon(line);
					} else if (line.startsWith("S ")) {
						parseRectangle(line);
					} else if (line.startsWith("C ")) {
						parseCircle(line);
					} else if (line.startsWith("A ")) {
						parseArc(line);
					} else if (line.startsWith("T ")) {
						parseText(line);
					} else if (line.startsWith("X ")) {
						parsePin(line);
					} else {
						throw new ParseException("Graphic element expected - " + line);
					}
					do {
						line = reader.readLine();
					} while (line.startsWith("#"));
				}

				// Look for ENDDEF
				do {
					line = reader.readLine();
				} while (line.startsWith("#"));
				if (!line.equals("ENDDEF")) {
					throw new ParseException("ENDDEF expected");
				}

				// Assign pin numbers
				if (numericPinNumbers) {
					// If every pin number was a positive integer the numbers are parsed; otherwise
					// pins are numbered 1, 2, 3 in file order, e.g. pins A1 and A2 become 1 and 2.
					for (Pin pin : pins) {

						pin.number = Integer.parseInt(pin.numberText);
					}
				} else {
					int seqNumber = 1;
					for (Pin pin : pins) {
						pin.number = seqNumber;
						++seqNumber;
					}
				}

			}
		} catch (IOException e) {
			// Read failures surface as ParseException carrying the original exception's text.
			throw new ParseException("Error reading library file - " + e.toString());
		}
	}

	// A position and a rotation
	public class Transform {
		/**
		 * Offsets are as read from the file, without Y negation; rotation is in degrees and is 0
		 * when the at entry has no third number.
		 */
		public float offsetX, offsetY, rotation;
		public Transform (float offsetX, float offsetY, float rotation) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.rotation = rotation;
		}

	}

	/**
	 * Accepts exactly (token x y), where token must be the given symbol instance and both values
	 * are numbers.
	 */
	public final PointF readPoint(SExpression pointToken, SExpression sExpression)
			throws ParseException {
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("List expected");
		}
		SExpression.ListExpression funcExpression =
				(SExpression.ListExpression) sExpression;
		SExpression[] items = funcExpression.items;
		if (items.length != 3) {
			throw new ParseException("A point takes 3 arguments");
		}
		if (items[0] != pointToken) {
			throw new ParseException(pointToken + " expected");
		}
		return new PointF(
				readNumber(items[1]),
				readNumber(items[2]));
	}

	/**
	 * Accepts (token (xy x y) ...) with at least two points, reading each point through readPoint
	 * with xyToken.
	 */
	public final List<PointF> readPoints(SExpression pointToken, SExpression sExpression)
			throws ParseException {
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("List expected");
		}
		SExpression.ListExpression funcExpression =
				(SExpression.ListExpression) sExpression;
		SExpression[] items = funcExpression.items;
		if (items.length < 3) {
			throw new ParseException("A pts takes at least 3 arguments");
		}
		if (items[0] != pointToken) {
			throw new ParseException(pointToken + " expected");
		}
		List<PointF> result = new ArrayList<>();
		for (int i = 1; i < items.length; i++) {
			result.add(
					readPoint(xyToken, items[i]));
		}
		return result;
	}

	public float readNumber(SExpression sExpression) throws ParseException {
		if (!(sExpression instanceof SExpression.NumberExpression)) {
			throw new ParseException("Number expected");
		}
		// The number is narrowed to float.
		return (float) ((SExpression.NumberExpression) sExpression).number;
	}

	/**
	 * Accepts exactly (token value) with a numeric value; used for widths, thickness, angles and
	 * single-value pad options.
	 */
	public final float readNamedFloat(SExpression token, SExpression sExpression)
			throws ParseException {
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("List expected");
		}
		SExpression.ListExpression thicknessExpression =
				(SExpression.ListExpression) sExpression;
		SExpression[] thicknessItems = thicknessExpression.items;
		if (thicknessItems.length != 2) {
			throw new ParseException("A float takes 2 arguments");
		}
		if (thicknessItems[0] != token) {
			throw new ParseException(token + " expected");
		}
		return readNumber(thicknessItems[1]);
	}

	public final void parseField(String line) throws ParseException {
		String[] arr = line.split(" +");
		if (arr.length < 9) {
			throw new ParseException("Not enough data in KiCad field specification");
		}

		// Field index is 0 for Reference and 1 for Value
		int fieldIndex = Integer.parseInt(arr[0].substring(1));

		// Read label text
		String labelStringTmp = arr[1];
		// Quotes are required around the text; e.g. "R" yields R.
		if (!labelStringTmp.startsWith("\"") || !labelStringTmp.endsWith("\"") || labelStringTmp.length() < 2) {
			throw new ParseException("String must be surrounded with quotes");
		}
		String labelString = labelStringTmp.substring(1, labelStringTmp.length() - 1);

		// Read text position
		float x = Integer.parseInt(arr[2]) / 10f;
		// Both coordinates are divided by 10; e.g. 250 becomes 25.
		float y = Integer.parseInt(arr[3]) / 10f;
		// Text size is n × 4 × 72.272 / 500; e.g. 50 gives 28.9088. formatField reverses this.
		float fontSize = Integer.parseInt(arr[4]) *
				4f *     // Convert drawing units to points
				72.272f / 500f;

		// Set font size
		Paint componentTextPaint = new Paint(basePaint);
		componentTextPaint.setTextSize(fontSize);

		boolean vertical = arr[5].equals("V");
		boolean visible = arr[6].equals("V");
		String align = arr[7];
		Paint.Align align2;
		switch (align) {
			case "C":
				align2 = Paint.Align.CENTER;
				break;
			case "L":
				align2 = Paint.Align.LEFT;
				break;
			case "R":
				align2 = Paint.Align.RIGHT;
				break;
			default:
				throw new ParseException("Unrecognized horizontal alignment specifier");
		}
		String verticalAlignSpecifier = arr[8];
		if (verticalAlignSpecifier.isEmpty()) {
			throw new ParseException("Vertical justification specifier expected");
		}
		VerticalAlign verticalAlign;
		// Only the first character matters, so letters after C, T or B are ignored.
		switch (verticalAlignSpecifier.charAt(0)) {
			case 'C':
				verticalAlign = VerticalAlign.CENTER;
				break;
			case 'T':
				verticalAlign = VerticalAlign.TOP;
				break;
			case 'B':
				verticalAlign = VerticalAlign.BOTTOM;
				break;
			default:
				throw new ParseException("Unrecognized vertical alignment specifier");
		}
		// The token after the vertical alignment is kept only for extra fields.
		String attributes = 9 < arr.length ? arr[9] : "";
		TextItem textItem = new TextItem(
				x, y,
				align2,
				verticalAlign,
				vertical,
				componentTextPaint);
		textItem.layer = PcbLayer.PART_LAYER;
		// The range check runs after the rest of the line is parsed, so earlier format errors are
		// reported first.
		if (fieldIndex < 0 || fieldIndex > 100) {
			throw new ParseException("Field number out of range");
		}
		switch (fieldIndex) {
			case 0:
				referenceVisible = visible;
				referenceText = textItem;
				break;
			case 1:
				valueVisible = visible;
				valueText = textItem;
				break;
			case 2:
				footprintText = textItem;
				break;
			case 3:
				datasheetText = textItem;
				break;
			default:
				// List.add at an index requires index ≤ size, so extra fields must arrive as F4,
				// F5, F6 in order; F6 before F5 throws IndexOutOfBoundsException.
				extraFields.add(fieldIndex - 4,
						new ExtraField(textItem, attributes));
				break;
		}
	}

	/**
	 * Writes a field line in the form parseField reads, using defaultValue as the quoted text; the
	 * name is appended in quotes only when non-null.
	 */
	public static String formatField(int fieldIndex, TextItem textItem, String fieldName,
									 String defaultValue, boolean visible) {
		StringBuilder sb = new StringBuilder();
		sb.append("F").append(fieldIndex).append(" \"").append(defaultValue)
				.append("\" ");
		// Coordinates go through appendScaled with factor 10, matching the division by 10 in
		// parseField.
		PaintUtil.appendScaled(textItem.x, 10f, sb, " ");
		PaintUtil.appendScaled(textItem.y, 10f, sb, " ");
		// Inverse of the size conversion in parseField, rounded; e.g. 28.9088 gives 50.
		sb.append(Math.round(textItem.font.getTextSize() / 4f * 500f / 72.272f)).
				append(textItem.vertical ? " V" : " H").
				append(visible ? " V " : " I ");
		sb.append(textItem.align == Paint.Align.CENTER ? "C" :
				textItem.align == Paint.Align.LEFT ? "L" : "R").append(" ");
		sb.append(textItem.verticalAlign == VerticalAlign.CENTER ? "C" :
				textItem.verticalAlign == VerticalAlign.TOP ? "T" : "B");
		sb.append(fieldName == null ? "" : PaintUtil.concat(" \"", fieldName, "\""));
		return sb.toString();
	}

	/**
	 * Pin lines have the form X name number x y length orientation nameSize numberSize unit
	 * convert type [shape], and a name of ~ means no name. The orientation letter maps to the
	 * opposite side (L to RIGHT, R to LEFT, U to BOTTOM, D to TOP); unknown letters throw
	 * AssertionError.
	 */
	public final void parsePin(String line) {
		PinKind mode = PinKind.NONE;
		// Read the pin
		String[] arr = line.split(" +");
		String name = arr[1].equals("~") ? "" : arr[1];
		String numberText = arr[2];
		// Once false, numericPinNumbers stays false for later pins; e.g. A1 clears it at its first
		// character.
		if (numericPinNumbers) {
			// Look whether pin number is numeric
			for (int i = 0; i < numberText.length(); ++i) {
				if (!Character.isDigit(numberText.charAt(i))) {
					numericPinNumbers = false;
				}
			}
		}
		// A value of 0 also clears it, so numbering by value needs positive integers; e.g. 0 or
		// 00.
		if (numericPinNumbers && Integer.parseInt(numberText) == 0)
			numericPinNumbers = false;
		// pinNumbers keeps every number text in reading order, including non-numeric ones.
		pinNumbers.add(numberText);
		float x = Integer.parseInt(arr[3]) / 10f;
		float y = Integer.parseInt(arr[4]) / 10f;
		float length = Integer.parseInt(arr[5]) / 10f;
		PinSide orientation;
		switch (arr[6]) {
			case "L":
				orientation = PinSide.RIGHT;
				break;
			case "R":
				orientation = PinSide.LEFT;
				break;
			case "U":
				orientation = PinSide.BOTTOM;
				break;
			case "D":
				orientation = PinSide.TOP;
				break;
			default:
				throw new AssertionError();
		}

		// Name and number sizes use the same conversion as field sizes, and each pin gets its own
		// Paint copies.
		float fontSize = Integer.parseInt(arr[7]) *
				4f *     // Convert drawing units to points
				72.272f / 500f;
		Paint nameFont = new Paint(basePaint);
		nameFont.setTextSize(fontSize);
		float numberFontSize = Integer.parseInt(arr[8]) *
				4f *     // Convert drawing units to points
				72.272f / 500f;
		Paint numberFont = new Paint(basePaint);
		numberFont.setTextSize(numberFontSize);

		// Read pin parameters
		int unit = Integer.parseInt(arr[9]);
		int convert = Integer.parseInt(arr[10]);

		// Measure bounds
		switch (orientation.ordinal()) {
			// The cases follow PinSide's ordinal order, so this switch depends on that enum's
			// declaration order; each adds one point 5 units from the pin position along one axis,
			// and the pin length does not enter the bounds.
			case 0:
				expandBounds(x + 5, y, unit, convert);
				break;
			case 1:
				expandBounds(x, y - 5, unit, convert);
				break;
			case 2:
				expandBounds(x - 5, y, unit, convert);
				break;
			case 3:
				expandBounds(x, y + 5, unit, convert);
				break;
			default:
				throw new AssertionError();
		}

		// Look for pin modifiers
		String electricalType = arr[11];
		boolean hidden = false;
		// The optional shape token may start with N, which hides the pin, and the rest picks the
		// kind; e.g. NI gives a hidden inverted pin, N alone a hidden plain pin, and unknown codes
		// only raise a message.
		if (12 < arr.length) {
			String modifier = arr[12];
			if (modifier.charAt(0) == 'N') {
				// This seems to be "hidden" attribute
				hidden = true;
				modifier = modifier.substring(1);
			}
			switch (modifier) {
				case "":
				case "X":
					break;
				case "C":
					mode = PinKind.CLOCK;
					break;
				case "F":
				case "CI":
				case "CL":
				case "IC":
					mode = PinKind.INVERTED_CLOCK;
					break;
				case "I":
				case "L":
				case "V":
					mode = PinKind.INVERTED;
					break;
				default:
					SimulatorService.showMessage("Pin shape identifier " + modifier + " is not implemented");
			}
		}
		// number starts at -1 and is assigned at the end of parseComponent.
		Pin pin = new Pin(
				numberText,
				-1,
				x,
				y,
				nameFont,
				numberFont,
				name,
				length,
				orientation,
				mode,
				unit);
		pin.convert = convert;
		pin.hidden = hidden;
		pins.add(pin);
	}

	/**
	 * Accepts exactly (layer Name) and maps Name through toLayer.
	 */
	public final PcbLayer readLayer(SExpression layerExpression, SExpression sExpression)
			throws ParseException {
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("List expected");
		}
		SExpression.ListExpression funcExpression =
				(SExpression.ListExpression) sExpression;
		SExpression[] items = funcExpression.items;
		if (items.length != 2) {
			throw new ParseException("A layer specification takes 2 arguments");
		}
		if (items[0] != layerExpression) {
			throw new ParseException(layerExpression + " expected");
		}
		return toLayer(items[1]);
	}

	/**
	 * Names match by identity against the interned layer symbols; any other name, including a
	 * wildcard, throws ParseException.
	 */
	public PcbLayer toLayer(SExpression layerName)
			throws ParseException {
		if (layerName == layerFAdhes) {
			return PcbLayer.F_Adhes;
		} else if (layerName == layerFFab) {
			return PcbLayer.F_Fab;
		} else if (layerName == layerFSilkS) {
			return PcbLayer.F_SilkS;
		} else if (layerName == layerFCrtYd) {
			return PcbLayer.F_CrtYd;
		} else if (layerName == layerFCu) {
			return PcbLayer.F_Cu;
		} else if (layerName == layerFMask) {
			return PcbLayer.F_Mask;
		} else if (layerName == layerFPaste) {
			return PcbLayer.F_Paste;
		} else if (layerName == layerBFab) {
			return PcbLayer.B_Fab;
		} else if (layerName == layerBSilkS) {
			return PcbLayer.B_SilkS;
		} else if (layerName == layerBCrtYd) {
			return PcbLayer.B_CrtYd;
		} else if (layerName == layerBCu) {
			return PcbLayer.B_Cu;
		} else if (layerName == layerBMask) {
			return PcbLayer.B_Mask;
		} else if (layerName == layerBPaste) {
			return PcbLayer.B_Paste;
		} else if (layerName == layerEdgeCuts) {
			return PcbLayer.Edge_Cuts;
		} else if (layerName == layerCmtsUser) {
			return PcbLayer.Cmts_User;
		} else if (layerName == layerDwgsUser) {
			return PcbLayer.Dwgs_User;
		} else {
			throw new ParseException("Unrecognized layer - " + layerName.toString());
		}

	}

	public final List<PcbLayer> readLayers(SExpression layerExpression, SExpression sExpression)
			throws ParseException {
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("List expected");
		}
		SExpression.ListExpression funcExpression =
				(SExpression.ListExpression) sExpression;
		SExpression[] items = funcExpression.items;
		if (items.length < 2) {
			throw new ParseException("A layers specification takes at least 2 arguments");
		}
		if (items[0] != layerExpression) {
			throw new ParseException(layerExpression + " expected");
		}
		List<PcbLayer> result = new ArrayList<>();
		for (int i = 1; i < items.length; i++) {
			String name = items[i].toString();
			SExpression layerName;
			// E.g. *.Cu adds F.Cu and then B.Cu; the names are built and interned so that
			// toLayer's identity checks match.
			if (name.startsWith("*")) {
				// A wildcard stands for both the front and the back layer
				String extra = name.substring(1);
				result.add(toLayer(
								(new SExpression.SymbolExpression("F" + extra)).intern()));
				layerName = (new SExpression.SymbolExpression("B" + extra)).intern();
			} else {
				layerName = items[i];
			}
			result.add(toLayer(layerName));
		}
		return result;
	}

	/**
	 * Accepts (at x y) or (at x y angle); the angle defaults to 0.
	 */
	public Transform readAt(SExpression atExpression, SExpression sExpression)
			throws ParseException {
		if (!(sExpression instanceof SExpression.ListExpression)) {
			throw new ParseException("List expected");
		}
		SExpression.ListExpression funcExpression =
				(SExpression.ListExpression) sExpression;
		SExpression[] items = funcExpression.items;
		if (items.length != 3 && items.length != 4) {
			throw new ParseException("An at specification takes 3 or 4 arguments");
		}
		if (items[0] != atExpression) {
			throw new ParseException(atExpression + " expected");
		}
		return new Transform(
				readNumber(items[1]),
				readNumber(items[2]),
				items.length == 4 ? readNumber(items[3]) : 0);
	}

	// Rotates the points, moves them by the transform offset and flips the Y axis
	public final List<PointF> transformPoints(List<PointF> points, Transform transform) {
		// Rotation by -rotation degrees comes first, then the offset, and Y is negated last; e.g.
		// point (1, 2) with offset (10, 5) and rotation 0 gives (11, -7), and point (1, 0) at
		// rotation 90 maps to (0, -1) and ends at (0, 1).
		List<PointF> result = new ArrayList<>();
		if (transform.rotation == 0) {
			for (PointF point : points) {
				result.add(new PointF(point.x + transform.offsetX, -(point.y + transform.offsetY)));
			}
		} else {
			// mapVectors applies the rotation without translation, which is why the offset is
			// added afterwards.
			Matrix matrix = new Matrix();
			matrix.postRotate(-transform.rotation);
			float[] vector = new float[2];
			for (PointF point : points) {
				vector[0] = point.x;
				vector[1] = point.y;
				matrix.mapVectors(vector);
				result.add(new PointF(vector[0] + transform.offsetX, -(vector[1] + transform.offsetY)));
			}
		}
		return result;
	}

	// Adds an oval made of a rectangle and two circles
	public final void addOval(PcbLayer layer, Transform transform, PointF size) {
		// The oval is built from a rectangle and two end circles along the longer axis; equal
		// sides give one circle at the pad position, where rotation has no effect.
		Opacity opacity = Opacity.OPAQUE;
		float width = size.x;
		float left = -width / 2f;
		float height = size.y;
		float bottom = -height / 2f;
		float right = width / 2f;
		float top = height / 2f;
		if (width == height) {
			Circle circle = new Circle(transform.offsetX, -transform.offsetY, width / 2f, opacity, 0, layer, 0);
			circles.add(circle);
		} else if (width > height) {
			// E.g. size (3, 1) gives a 2 × 1 rectangle plus circles of radius 0.5 at x = -1 and x
			// = 1 before transforming.
			addRect(layer, transform, new PointF(size.x - size.y, size.y));
			List<PointF> centers = new ArrayList<>();
			float radius = size.y / 2f;
			centers.add(new PointF(left + radius, 0));
			centers.add(new PointF(right - radius, 0));
			for (PointF center : transformPoints(centers, transform)) {
				Circle circle = new Circle(center.x, center.y, radius, opacity, 0, layer, 0);
				circles.add(circle);
			}
		} else {
			// Tall ovals do the same along y; e.g. size (1, 3) gives a 1 × 2 rectangle and circles
			// at y = -1 and y = 1.
			addRect(layer, transform, new PointF(size.x, size.y - size.x));
			List<PointF> centers = new ArrayList<>();
			float radius = size.x / 2f;
			centers.add(new PointF(0, bottom + radius));
			centers.add(new PointF(0, top - radius));
			for (PointF center : transformPoints(centers, transform)) {
				Circle circle = new Circle(center.x, center.y, size.x / 2f, opacity, 0, layer, 0);
				circles.add(circle);
			}
		}
	}

	// Adds a filled rectangle, as a polygon if it is rotated
	public final void addRect(PcbLayer layer, Transform transform, PointF size) {
		// Does not touch the bounds; callers measure the pad outline themselves.
		Opacity opacity = Opacity.OPAQUE;
		float rotation = transform.rotation;
		if (rotation == 0) {
			float offsetX = transform.offsetX;
			float width = size.x;
			float offsetY = transform.offsetY;
			float height = size.y;
			// Start and end corners are stored with Y negated; e.g. offset (1, 1) and size (2, 4)
			// give start (0, 1) and end (2, -3).
			Rectangle rectangle = new Rectangle(offsetX - width / 2f, -(offsetY - height / 2f),
					width / 2f + offsetX, -(height / 2f + offsetY), opacity, 0, layer, 0);
			rectangle.rotation = rotation;
			rectangle.convert = 0;
			rectangles.add(rectangle);
		} else {
			// A rotated rectangle becomes a filled four-corner polygon placed by transformPoints.
			float width = size.x;
			float left = -width / 2f;
			float height = size.y;
			float bottom = -height / 2f;
			float right = width / 2f;
			float top = height / 2f;
			List<PointF> corners = new ArrayList<>();
			corners.add(new PointF(left, top));
			corners.add(new PointF(left, bottom));
			corners.add(new PointF(right, bottom));
			corners.add(new PointF(right, top));
			Polygon polygon = new Polygon();
			polygon.points = transformPoints(corners, transform);
			polygon.fill = opacity;
			polygon.unit = 0;
			polygon.layer = layer;
			polygon.width = 0;
			polygon.convert = 0;
			polygons.add(polygon);
		}
	}

	// Adds a rounded rectangle made of two rectangles and four corner circles
	public final void addRoundRect(PcbLayer layer, Transform transform, PointF size, float ratio) {
		float width = size.x;
		float height = size.y;
		// The corner radius is the ratio times the shorter side; e.g. size (2, 1) and ratio 0.25
		// give radius 0.25, rectangles of 2 × 0.5 and 1.5 × 1, and corner circles centred at
		// (±0.75, ±0.25).
		float radius = Math.min(width, height) * ratio;
		float diameter = 2f * radius;
		addRect(layer, transform, new PointF(size.x, size.y - diameter));
		addRect(layer, transform, new PointF(size.x - diameter, size.y));
		List<PointF> centers = new ArrayList<>();
		float left = -width / 2f + radius;
		float top = height / 2f - radius;
		centers.add(new PointF(left, top));
		float bottom = -height / 2f + radius;
		centers.add(new PointF(left, bottom));
		float right = width / 2f - radius;
		centers.add(new PointF(right, bottom));
		centers.add(new PointF(right, top));
		for (PointF center : transformPoints(centers, transform)) {
			Circle circle = new Circle(center.x, center.y, radius, Opacity.OPAQUE, 0, layer, 0);
			circles.add(circle);
		}
	}

	// Extends the bounds of a unit by a point
	public final void expandBounds(float x, float y, int unit, int convert) {
		// A unit is ignored only when it lies beyond both the current list and unitCount; e.g.
		// with unitCount 2 and two entries, unit 2 is accepted and grows the list while unit 3 is
		// dropped.
		if (unit >= unitBounds.size() && unit > unitCount) {
			// The unit does not belong to the package
			return;
		}
		while (unitBounds.size() <= unit) {
			unitBounds.add(new RectF(emptyBounds));
		}
		RectF bounds = unitBounds.get(unit);
		// Only convert 0 or 1 counts, matching what draw renders. Points are doubled like draw's
		// coordinates; top keeps the largest Y and bottom the smallest, and the inverted empty
		// bounds let the first point set all four sides.
		if (convert == 0 || convert == 1) {
			float scaledX = x / 0.5f;
			float scaledY = y / 0.5f;
			if (scaledX < bounds.left) {
				bounds.left = scaledX;
			}
			if (scaledX > bounds.right) {
				bounds.right = scaledX;
			}
			if (scaledY > bounds.top) {
				bounds.top = scaledY;
			}
			if (scaledY < bounds.bottom) {
				bounds.bottom = scaledY;
			}
		}
	}

	// Returns the bounds of a unit joined with the bounds shared by all units
	public RectF getUnitBounds(int unit) {
		// A unit in range is merged with the shared box at index 0 once that box has been set,
		// which is detected from its left side alone.
		if (unit <= unitBounds.size() - 1) {
			if (unitBounds.get(0).left != emptyBounds.left) {
				RectF result = new RectF(unitBounds.get(unit));
				RectF common = unitBounds.get(0);
				if (common.left < result.left) {
					result.left = common.left;
				}
				if (common.right > result.right) {
					result.right = common.right;
				}
				if (common.top > result.top) {
					result.top = common.top;
				}
				if (common.bottom < result.bottom) {
					result.bottom = common.bottom;
				}
				return result;
			}
			// This and the out-of-range case return the stored RectF itself, so a caller that
			// modifies the result changes the stored bounds.
			return unitBounds.get(unit);
		}
		return unitBounds.get(0);
	}

	/**
	 * DEF lines are read as DEF name reference x offset Y|N Y|N unitCount L|F ...; the fourth
	 * token is skipped, the fifth and sixth enable drawing pin numbers and names when Y, and L
	 * marks the units locked.
	 */
	public final void parseHeader(String line) {
		String[] arr = line.split(" +");
		name = arr[1];
		reference = arr[2];
		// E.g. an offset of 40 gives textOffset 4.
		textOffset = Integer.parseInt(arr[4]) / 10f;
		drawPinNumbers = arr[5].equals("Y");
		drawPinNames = arr[6].equals("Y");
		// unitCount limits which units expandBounds accepts beyond the two preallocated entries.
		unitCount = Integer.parseInt(arr[7]);
		unitsLocked = arr[8].equals("L");
		arr[9].endsWith("P");
	}

	/**
	 * Arc lines have the form A cx cy r start end unit convert width fill sx sy ex ey, with angles
	 * in tenths of a degree. The endpoint coordinates are parsed but not stored; the arc is
	 * rebuilt from its center, radius and angles.
	 */
	public final void parseArc(String line) {
		String[] arr = line.split(" +");
		float centerX = Integer.parseInt(arr[1]) / 10f;
		float centerY = Integer.parseInt(arr[2]) / 10f;
		float radius = Integer.parseInt(arr[3]) / 10f;
		// Each angle is reduced to more than -180 and at most 180; e.g. 2700 gives 270 and then
		// -90.
		float startAngle = Integer.parseInt(arr[4]) / 10f % 360;
		if (startAngle < 0)
			startAngle += 360;
		if (startAngle > 180)
			startAngle -= 360;
		float endAngle = Integer.parseInt(arr[5]) / 10f % 360;
		if (endAngle < 0)
			endAngle += 360;
		if (endAngle > 180)
			endAngle -= 360;
		int unit = Integer.parseInt(arr[6]);
		int convert = Integer.parseInt(arr[7]);
		float penWidth = Integer.parseInt(arr[8]) / 10f;
		Opacity opacity;
		switch (arr[9]) {
			case "F":
				opacity = Opacity.OPAQUE;
				break;
			case "f":
				opacity = Opacity.TRANSLUCENT;
				break;
			case "N":
				opacity = Opacity.TRANSPARENT;
				break;
			default:
				throw new AssertionError();
		}
		int startXTmp = Integer.parseInt(arr[10]);
		int startYTmp = Integer.parseInt(arr[11]);
		int endXTmp = Integer.parseInt(arr[12]);
		int endYTmp = Integer.parseInt(arr[13]);

		// If start minus end, wrapped into 0 to 360, exceeds 180, the angles stay and the sweep
		// becomes 360 minus it; otherwise start and end are exchanged. E.g. start 90 and end 0
		// give 90, so they swap to start 0 with sweep 90; start 0 and end 90 give 270, so the
		// sweep becomes 90 with start 0.
		float sweepAngle = startAngle - endAngle;
		if (sweepAngle < 0)
			sweepAngle += 360;
		if (sweepAngle > 180) {
			sweepAngle = 360 - sweepAngle;
		} else {
			float temp = startAngle;
			startAngle = endAngle;
			endAngle = temp;
		}
		// Measure the arc in 10 degree steps
		for (float angle = startAngle; angle < endAngle; angle += 10) {
			// The arc is sampled every 10 degrees from start to end, with angles negated before
			// cos and sin; e.g. 0 to 90 measures 0, 10, …, 80 and then the end at 90 below.
			double radians = -angle *
					Math.PI / 180;
			expandBounds((float) Math.cos(radians) * radius + centerX,
					(float) Math.sin(radians) * radius + centerY, unit, convert);
		}
		double radians = -endAngle *
				Math.PI / 180;
		expandBounds((float) Math.cos(radians) * radius + centerX,
				(float) Math.sin(radians) * radius + centerY,
				unit, convert);

		// Symbol arcs keep their own unit and convert and go on PART_LAYER.
		Arc arc = new Arc(
				centerX,
				centerY,
				radius,
				startAngle,
				sweepAngle,
				opacity,
				unit,
				PcbLayer.PART_LAYER,
				penWidth);
		arc.convert = convert;
		arcs.add(arc);
	}

	/**
	 * Circle lines have the form C cx cy r unit convert width fill; two opposite corners of the
	 * bounding square go into the bounds.
	 */
	public final void parseCircle(String line) {
		String[] arr = line.split(" +");
		float centerX = Integer.parseInt(arr[1]) / 10f;
		float centerY = Integer.parseInt(arr[2]) / 10f;
		float radius = Integer.parseInt(arr[3]) / 10f;
		int unit = Integer.parseInt(arr[4]);
		int convert = Integer.parseInt(arr[5]);
		expandBounds(centerX - radius, centerY + radius, unit, convert);
		expandBounds(centerX + radius, centerY - radius, unit, convert);
		float penWidth = Integer.parseInt(arr[6]) / 10f;
		Opacity opacity;
		// F means OPAQUE, f TRANSLUCENT and N TRANSPARENT; any other letter throws AssertionError,
		// as in the arc, polygon and rectangle parsers.
		switch (arr[7]) {
			case "F":
				opacity = Opacity.OPAQUE;
				break;
			case "f":
				opacity = Opacity.TRANSLUCENT;
				break;
			case "N":
				opacity = Opacity.TRANSPARENT;
				break;
			default:
				throw new AssertionError();
		}
		Circle circle = new Circle(centerX, centerY, radius, opacity, unit,
				PcbLayer.PART_LAYER, penWidth);
		circle.convert = convert;
		circles.add(circle);
	}

	/**
	 * Polygon lines have the form P count unit convert width x1 y1 ... xn yn fill; e.g. P 2 0 1 10
	 * 0 0 100 100 N gives width 1, points (0, 0) and (10, 10) and no fill.
	 */
	public final void parsePolygon(String line)
			throws ParseException {
		String[] arr = line.split(" +");
		// Eight tokens cover a single vertex plus the fill letter.
		if (arr.length < 8) {
			throw new ParseException("Not enough data in KiCad polygon specification");
		}
		Polygon polygon = new Polygon();
		int numVertices = Integer.parseInt(arr[1]);
		polygon.unit = Integer.parseInt(arr[2]);
		polygon.convert = Integer.parseInt(arr[3]);
		float penWidth = Integer.parseInt(arr[4]) / 10f;
		polygon.width = penWidth;
		polygon.layer = PcbLayer.PART_LAYER;
		int nextToken = 5;
		for (int i = 0; i < numVertices; ++i) {
			float x = Integer.parseInt(arr[nextToken++]) / 10f;
			float y = Integer.parseInt(arr[nextToken++]) / 10f;
			expandBounds(x, y, polygon.unit, polygon.convert);
			polygon.points.add(new PointF(x, y));
		}
		Opacity fill;
		switch (arr[nextToken]) {
			case "F":
				fill = Opacity.OPAQUE;
				break;
			case "f":
				fill = Opacity.TRANSLUCENT;
				break;
			case "N":
				fill = Opacity.TRANSPARENT;
				break;
			default:
				throw new AssertionError();
		}
		polygon.fill = fill;
		polygons.add(polygon);
	}

	/**
	 * Rectangle lines have the form S sx sy ex ey unit convert width fill; both corners go into
	 * the bounds and are stored in the given order.
	 */
	public final void parseRectangle(String line) {
		String[] arr = line.split(" +");
		float startX = Integer.parseInt(arr[1]) / 10f;
		float startY = Integer.parseInt(arr[2]) / 10f;
		float endX = Integer.parseInt(arr[3]) / 10f;
		float endY = Integer.parseInt(arr[4]) / 10f;
		int unit = Integer.parseInt(arr[5]);
		int convert = Integer.parseInt(arr[6]);
		expandBounds(startX, startY, unit, convert);
		expandBounds(endX, endY, unit, convert);
		float penWidth = Integer.parseInt(arr[7]) / 10f;
		Opacity opacity;
		switch (arr[8]) {
			case "F":
				opacity = Opacity.OPAQUE;
				break;
			case "f":
				opacity = Opacity.TRANSLUCENT;
				break;
			case "N":
				opacity = Opacity.TRANSPARENT;
				break;
			default:
				throw new AssertionError();
		}
		Rectangle rectangle = new Rectangle(startX, startY, endX, endY, opacity, unit,
				PcbLayer.PART_LAYER, penWidth);
		rectangle.convert = convert;
		rectangles.add(rectangle);
	}

	/**
	 * Parses the numeric members of a T line so that malformed numbers throw
	 * NumberFormatException, but nothing is added to the component.
	 */
	public final void parseText(String line) {
		String[] arr = line.split(" +");
		// Text elements are read but not drawn
		arr[1].equals("1");
		Integer.parseInt(arr[2]);
		Integer.parseInt(arr[3]);
		float fontSize = Integer.parseInt(arr[4]) *
				4f *     // Convert drawing units to points
				72.272f / 500f;
		Paint documentFont = new Paint(basePaint);
		documentFont.setTextSize(fontSize);
		Integer.parseInt(arr[5]);
		Integer.parseInt(arr[6]);
		String text = arr[7];
		Paint.Align align = Paint.Align.CENTER;
	}

	// Position and style of a text item
	public static class TextItem {
		/**
		 * Stores the given Paint by reference, so items created from the same Paint share it;
		 * layer stays null until set.
		 */
		public TextItem(
				float x,
				float y,
				Paint.Align align,
				VerticalAlign verticalAlign,
				boolean vertical,
				Paint font) {
			this.x = x;
			this.y = y;
			this.align = align;
			this.verticalAlign = verticalAlign;
			this.vertical = vertical;
			this.font = font;
		}

		/**
		 * Positions are in component units, before the doubling and scaling done in draw.
		 */
		public float x, y;
		public Paint.Align align;
		public VerticalAlign verticalAlign;
		public boolean vertical;
		public Paint font;
		public PcbLayer layer;
	}

	// A label of a component
	public static class Label {
		/**
		 * Every label built in this class uses unit 0.
		 */
		public Label(
				TextItem item,
				String text,
				int unit) {
			this.item = item;
			this.text = text;
			this.unit = unit;
		}

		public TextItem item;
		public String text;
		public int unit;
	}

	// Additional field of a component
	public static class ExtraField {
		/**
		 * value holds the raw token after the vertical alignment, quotes included when present.
		 */
		public ExtraField(
				TextItem item,
				String value) {
			this.item = item;
			this.value = value;
		}

		public TextItem item;
		public String value;
	}

	// A pin of a component
	public static class Pin {
		/**
		 * numberText is kept as written; number is filled in by parseComponent, and convert and
		 * hidden are set after construction.
		 */
		public Pin(
				String numberText,
				int number,
				float posX,
				float posY,
				Paint nameFont,
				Paint numberFont,
				String name,
				float length,
				PinSide orientation,
				PinKind shape,
				int unit) {
			this.numberText = numberText;
			this.number = number;
			this.posX = posX;
			this.posY = posY;
			this.nameFont = nameFont;
			this.numberFont = numberFont;
			this.name = name;
			this.length = length;
			this.orientation = orientation;
			this.shape = shape;
			this.unit = unit;
		}

		public String numberText;
		public int number;
		public float posX, posY;
		public Paint nameFont, numberFont;
		public String name;
		public float length;
		public PinSide orientation;
		public PinKind shape;
		public int unit;
		public int convert;
		public boolean hidden;
	}

	// A body circle of a component
	public static class Circle {
		/**
		 * fill and layer may be null for custom pad templates; convert is set after construction
		 * and otherwise stays 0.
		 */
		public Circle(
				float centerX,
				float centerY,
				float radius,
				Opacity fill,
				int unit,
				PcbLayer layer,
				float width) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
			this.fill = fill;
			this.unit = unit;
			this.layer = layer;
			this.width = width;
		}
		public float centerX, centerY, radius;
		public Opacity fill;
		public int unit;
		public PcbLayer layer;
		public float width;
		public int convert;
	}



	// A body arc of a component
	public static class Arc {
		/**
		 * Angles are in degrees, startAngle being where drawing begins and sweepAngle its extent,
		 * as passed to drawArc.
		 */
		public Arc(
				float centerX,
				float centerY,
				float radius,
				float startAngle,
				float sweepAngle,
				Opacity fill,
				int unit,
				PcbLayer layer,
				float width) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.radius = radius;
			this.startAngle = startAngle;
			this.sweepAngle = sweepAngle;
			this.fill = fill;
			this.unit = unit;
			this.layer = layer;
			this.width = width;
		}
		public float centerX, centerY;
		public float radius;
		public float startAngle, sweepAngle;
		public Opacity fill;
		public int unit;
		public PcbLayer layer;
		public float width = 0;
		public int convert;
	}

	// A body rectangle of a component
	public static class Rectangle {
		/**
		 * Two opposite corners as given by the caller; draw hands rotation to the painter.
		 */
		public Rectangle(
				float startX,
				float startY,
				float endX,
				float endY,
				Opacity fill,
				int unit,
				PcbLayer layer,
				float width) {
			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			this.fill = fill;
			this.unit = unit;
			this.layer = layer;
			this.width = width;
		}
		public float rotation = 0;
		public float startX, startY, endX, endY;
		public Opacity fill;
		public int unit;
		public PcbLayer layer;
		public float width;
		public int convert;
	}

	// A body polygon of a component
	public static class Polygon {
		/**
		 * Points are drawn by moving to the first and drawing lines through the rest; load
		 * replaces the list for transformed shapes.
		 */
		public List<PointF> points = new ArrayList<>();
		/**
		 * Unfilled by default; the loaders set fill explicitly for the shapes they build.
		 */
		public Opacity fill = Opacity.TRANSPARENT;
		public int unit;
		public int convert;
		public float width;
		public PcbLayer layer;
	}

}
