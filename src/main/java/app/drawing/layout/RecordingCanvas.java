/*
 * Records drawing calls as KicadComponent geometry instead of painting pixels: text, pins, fields,
 * rectangles, circles, arcs and polygons become fields or list entries of target. Coordinates,
 * radii and lengths are halved on the way in, and no geometry is added while the layer is
 * FRONT_PANEL_LAYER. Each item takes the unit (zIndex), layer and stroke width current when it is
 * recorded, so setUnit, setLayer and setStrokeWidth must come before the drawing they govern. The
 * pen and the open polygon are shared state: movePenTo closes a path, the next drawLineTo opens
 * one, and fillPath and fillTriangle set the fill on that open polygon.
 */
package app.drawing.layout;

import android.graphics.Paint;
import android.graphics.PointF;

import app.tasks.TextUtil;
import circuit.element.ElementProperty;
import circuit.element.Part;
import app.circuit.parts.PinSide;
import app.circuit.parts.PinKind;

import java.util.Objects;

public class RecordingCanvas implements GraphicsSink {
   public final KicadComponent target;
   /**
    * The unit from setUnit, stored with every pin, label and shape.
    */
   public int zIndex;
   public Paint textPaint, fillPaint, strokePaint;
   public float penX, penY, strokeWidth;
   /**
    * drawFilledRect, drawCircle and fillTriangle record only while fillPaint still has this
    * colour, so a fill paint of another colour drops those shapes.
    */
   public final int initialColor;
   public PcbLayer layer;
   public Paint.Align textAlign;
   public VerticalAlign verticalAlign;
   public boolean verticalText;
   /**
    * The polygon drawLineTo is extending, already held in target.polygons; null when no path is
    * open.
    */
   public KicadComponent.Polygon currentPath;

   public RecordingCanvas(KicadComponent target) {
      this.target = target;
      layer = PcbLayer.PART_LAYER;
      strokeWidth = 0;

      textPaint = new Paint(KicadComponent.basePaint);

      strokePaint = new Paint(ComponentCanvas.templatePaint);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(0);

      fillPaint = new Paint(ComponentCanvas.templatePaint);
      fillPaint.setStyle(Paint.Style.FILL);
      initialColor = fillPaint.getColor();
   }

   @Override
   public void setTextPaint(Paint paint) {
      // Stored without copying; each text item takes its own copy of this paint when it is drawn.
      textPaint = paint;
   }

   @Override
   public void setUnit(int unit) {
      // unitCount only grows, so it ends as the highest unit used.
      if (unit > this.target.unitCount) this.target.unitCount = unit;
      zIndex = unit;
   }

   @Override
   public void setStrokeWidth(float width) {
      // Later rects, circles and arcs carry it, and new polygons take it as width.
      strokeWidth = width;
   }

   @Override
   public void drawText(String text, float x, float y) {
      // Only one reference per component: a second drawText fails the check. The flag is set even
      // on the front panel layer, where no text item is stored.
      TextUtil.check(!target.referenceVisible);
      target.referenceVisible = true;
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         target.referenceText = new KicadComponent.TextItem(
               x * 0.5F, y * 0.5F,
               textAlign, verticalAlign, verticalText, new Paint(textPaint));
         target.referenceText.layer = layer;
      }
   }

   @Override
   public void drawValue(String text, float x, float y) {
      // drawPropertyValue also ends up here, so drawValue and drawPropertyValue together may run
      // only once per component.
      TextUtil.check(!target.valueVisible);
      target.valueVisible = true;
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         target.valueText =
               new KicadComponent.TextItem(x * 0.5F, y * 0.5F,
                            textAlign, verticalAlign, verticalText, new Paint(textPaint));
         target.valueText.layer = layer;
      }
   }

   @Override
   public void drawBaselineText(String text, float x, float y) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         KicadComponent.TextItem t = new KicadComponent.TextItem(
               x * 0.5F, y * 0.5F,
               textAlign, verticalAlign, verticalText, new Paint(textPaint));
         t.layer = layer;
         // Unlike the reference and the value, baseline text keeps its string and can be recorded
         // any number of times.
         target.labels.add(new KicadComponent.Label(t, text, zIndex));
      }
   }


   @Override
   public void drawLabel(int keypadSide, String label, float length,
                         PinSide labelSide, PinKind marker) {
      // The keypad side is used as the pin number, both as text and as an int.
      drawPinLabel("" + keypadSide, keypadSide, label, length, labelSide, marker);
   }

   @Override
   public void drawPinLabel(String number, int intNumber, String label, float length,
                            PinSide labelSide, PinKind marker) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         Objects.requireNonNull(target);
         // Pins sit at the pen position, already halved, rather than at a passed point, so callers
         // must move the pen first.
         target.pins.add(
               new KicadComponent.Pin(number, intNumber, penX, penY,
                                      new Paint(textPaint), new Paint(textPaint),
                                      label, length * 0.5F, labelSide,
                                      marker, zIndex));
      }
   }

   @Override
   public void drawPropertyField(ElementProperty property, Part part, float x, float y) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         // Only the position and the property key are stored; the part is not read.
         target.extraFields.add(
               new KicadComponent.ExtraField(
                     new KicadComponent.TextItem(x * 0.5F, y * 0.5F,
                                  textAlign, verticalAlign, verticalText, new Paint(textPaint)),
                     property.key));
      }
   }

   @Override
   public void drawPropertyValue(ElementProperty property, Part part, float x, float y) {
      drawValue(property.readDisplayText(part), x, y);
   }

   @Override
   public void setTextAlign(Paint.Align align, VerticalAlign verticalAlign) {
      this.textAlign = align;
      this.verticalAlign = verticalAlign;
   }

   @Override
   public void setDrawingScale(float scale) {
      // Not recorded.
   }

   @Override
   public void markPinPosition(int pin) {
      // Records a pin numbered pin, with an empty label and zero length.
      drawLabel(pin, "", 0, PinSide.RIGHT, PinKind.NONE);
   }

   @Override
   public void setPinNumberAtEnd(boolean atEnd) {
      // Not recorded.
   }

   @Override
   public void setVerticalText(boolean vertical) {
      this.verticalText = vertical;
   }

   @Override
   public void setDrawPinNames(boolean drawPinNames) {
      target.drawPinNames = drawPinNames;
   }

   @Override
   public void setDrawPinNumbers(boolean drawPinNumbers) {
      target.drawPinNumbers = drawPinNumbers;
   }

   @Override
   public void lineBy(float x, float y) {
      // Dividing by 0.5 undoes the pen's halving, so x and y are offsets from the pen. Example:
      // pen (10,4), lineBy(2,2) gives drawLineTo(22,10), point (11,5).
      drawLineTo(x + penX / 0.5F, y + penY / 0.5F);
   }

   @Override
   public void moveBy(float x, float y) {
      // Converts the offset in the same way as lineBy, but moves the pen without drawing a line.
      movePenTo(x + penX / 0.5F, y + penY / 0.5F);
   }

   @Override
   public void fillPath(Opacity opacity) {
      // This needs an open path, meaning drawLineTo was called since the last movePenTo.
      if (layer != PcbLayer.FRONT_PANEL_LAYER) currentPath.fill = opacity;
   }

   @Override
   public void setLayer(PcbLayer layer) {
      this.layer = layer;
   }

   @Override
   public float getDrawingRotation() {
      return 0;
   }

   @Override
   public void setTextOffset(float offset) {
      target.textOffset = offset;
   }

   @Override
   public void setDrawingRotation(float degrees) {
      // Any nonzero angle outside the front panel layer throws, which is why getDrawingRotation
      // can return 0.
      if (layer != PcbLayer.FRONT_PANEL_LAYER && degrees != 0) {
         throw new AssertionError();
      }
   }

   @Override
   public void setStrokePaint(Paint paint) {
      // Not recorded.
   }

   @Override
   public void setFillPaint(Paint paint) {
      // A paint of a different colour from initialColor turns off recording of filled rects,
      // circles and triangles.
      this.fillPaint = paint;
   }

   @Override
   public Paint getFillPaint() {
      return new Paint(strokePaint);
   }

   @Override
   public void setActiveMode(int r) {
      // Not recorded.
   }

   @Override
   public void drawRect(float x1, float y1, float x2, float y2) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         target.rectangles.add(new KicadComponent.Rectangle(
               x1 * 0.5F, y1 * 0.5F, x2 * 0.5F, y2 * 0.5F,
               Opacity.TRANSPARENT, zIndex, layer, strokeWidth));
      }
   }

   @Override
   public void drawFilledRect(float x1, float y1, float x2, float y2, Opacity opacity) {
      // drawRect ignores the fill paint and always records a transparent rect, whereas this one is
      // skipped once the fill colour has changed.
      if (layer != PcbLayer.FRONT_PANEL_LAYER && fillPaint.getColor() == initialColor) {
         target.rectangles.add(new KicadComponent.Rectangle(
               x1 * 0.5F, y1 * 0.5F, x2 * 0.5F, y2 * 0.5F,
               opacity, zIndex, layer, strokeWidth));
      }
   }

   @Override
   public void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         // Adds a closed outline of four points, the last repeating the first. The pen stays at
         // the first corner and the path stays open, so a later drawLineTo extends this polygon.
         movePenTo(x1, y1);
         drawLineTo(x2, y2);
         drawLineTo(x3, y3);
         drawLineTo(x1, y1);
      }
   }

   @Override
   public void drawCircle(float cx, float cy, float r, Opacity opacity) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER && fillPaint.getColor() == initialColor) {
         target.circles.add(new KicadComponent.Circle(
               cx * 0.5F, cy * 0.5F, r * 0.5F, opacity, zIndex, layer, strokeWidth));
      }
   }

   @Override
   public void drawDisc(float cx, float cy, float r) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         // Recorded as transparent, with no fill-colour test.
         target.circles.add(
               new KicadComponent.Circle(cx * 0.5F, cy * 0.5F, r * 0.5F,
                          Opacity.TRANSPARENT, zIndex, layer, strokeWidth));
      }
   }

   @Override
   public void drawArc(float left, float top, float right, float bottom,
                           float startAngle, float endAngle, Opacity opacity) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         // The radius comes from the width, and the box must be nearly square, with the
         // width-height difference over their sum at most 0.001. Example: 10 by 10.02 gives
         // 0.02/20.02, about 0.000999, and passes, while 10 by 10.1 gives about 0.005 and throws.
         // A zero-size box gives 0/0, which is NaN, compares false and passes.
         float radius = Math.abs(left - right) / 2;
         if (Math.abs(Math.abs(left - right) - Math.abs(top - bottom))
               / (Math.abs(top - bottom) + Math.abs(left - right)) > 1e-3) {
            throw new AssertionError();
         }
         target.arcs.add(new KicadComponent.Arc((left + right) / 2 * 0.5F, (top + bottom) / 2 * 0.5F,
                                 radius * 0.5F, startAngle, endAngle, opacity, zIndex, layer, strokeWidth));
      }
   }

   @Override
   public void drawArcSegment(float cx, float cy, float r) {
      // Records a whole opaque circle rather than a segment, so it is also subject to drawCircle's
      // fill-colour test.
      drawCircle(cx, cy, r, Opacity.OPAQUE);
   }

   @Override
   public void drawArc(float left, float top, float right, float bottom,
                       float startAngle, float endAngle) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER) {
         // Same squareness test and conversion as the variant with opacity, recorded as
         // transparent.
         float radius = Math.abs(left - right) / 2;
         if (Math.abs(Math.abs(left - right) - Math.abs(top - bottom))
               / (Math.abs(top - bottom) + Math.abs(left - right)) > 1e-3) {
            throw new AssertionError();
         }
         target.arcs.add(new KicadComponent.Arc((left + right) / 2 * 0.5F, (top + bottom) / 2 * 0.5F,
                                 radius * 0.5F, startAngle, endAngle, Opacity.TRANSPARENT,
                                 zIndex, layer, strokeWidth));
      }
   }

   @Override
   public void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
      if (layer != PcbLayer.FRONT_PANEL_LAYER && fillPaint.getColor() == initialColor) {
         // Only three points are added, with no closing line back to the first; the polygon stays
         // open, so a later drawLineTo would extend the filled shape.
         movePenTo(x1, y1);
         drawLineTo(x2, y2);
         drawLineTo(x3, y3);
         currentPath.fill = Opacity.OPAQUE;
      }
   }

   @Override
   public void drawLineTo(float x, float y) {
      // Halved first, so the stored point and the new pen use the same units as penX and penY.
      x *= 0.5F;
      y *= 0.5F;
      // The first drawLineTo after movePenTo opens a polygon at the pen and adds it to target at
      // once. Its layer and width are fixed at that moment.
      if (currentPath == null) {
         currentPath = new KicadComponent.Polygon();
         currentPath.unit = zIndex;
         currentPath.points.add(new PointF(penX, penY));
         target.polygons.add(currentPath);
         currentPath.layer = layer;
         currentPath.width = strokeWidth;
      }
      // The pen moves to the stored point, so the next call continues from it.
      currentPath.points.add(new PointF(x, y));
      penX = x;
      penY = y;
   }

   @Override
   public void movePenTo(float x, float y) {
      // Ends the open path, so the next drawLineTo starts a new polygon from this pen position.
      penX = x * 0.5F;
      penY = y * 0.5F;
      currentPath = null;
   }

   @Override
   public Paint getTextPaint() {
      // Callers get a copy; only setTextPaint replaces the paint used for recorded text.
      return new Paint(textPaint);
   }

   @Override
   public Paint getStrokePaint() {
      return new Paint(fillPaint);
   }
}
