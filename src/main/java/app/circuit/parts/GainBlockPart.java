/*
 * Draws a triangular gain block with a filled wedge at its base and a triangle icon for the
 * palette, using the GainBlock model set in the constructor. The wedge reuses AnalogMultiplier's
 * wing constants, so changing them reshapes both parts.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import b.d.a.l7.xspice.GainBlock;
import circuit.element.GainElement;
import app.util.PaintUtil;

public class GainBlockPart extends CircuitElement {
  public GainBlockPart() {
    super(new GainElement());
    setModel(new GainBlock());
  }

  @Override
  public String getComponentName() {
    return "GainBlock";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-40, -30, 40,  30);
  }

  @Override
  public boolean isSpecial() {
    return true;
  }

  @Override
  public void draw(GraphicsSink sink) {
    // Draw lead wires.
    sink.getTextPaint().getTextSize();
    // Pin 2 leads into the triangle's base at x = -30 and pin 1 leaves its apex at x = 30, each
    // lead 20 units long.
    sink.movePenTo(-50, 0);
    sink.drawLabel(2, "", 20f, PinSide.LEFT, PinKind.NONE);
    sink.movePenTo(50, 0);
    sink.drawLabel(1, "", 20f, PinSide.RIGHT, PinKind.NONE);

    // Draw the label and value.
    sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
    // Label and value share x = -10, aligned at the triangle's top and bottom y extents of ±30.
    sink.drawText(getLabel(), -10, -30);
    sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
    sink.drawPropertyValue(
        elementData.valueProperty(), elementData, -10, 30);

    // Draw the chip.
    sink.drawTriangle(30, 0, -30, -30, -30, 30);
    // The wedge's point touches the base midpoint (-30, 0) and its back edge sits wingDepth
    // further left, wingSpan tall.
    sink.fillTriangle(
        -30, 0,
        -30 - AnalogMultiplier.wingDepth, -AnalogMultiplier.wingSpan / 2,
        -30 - AnalogMultiplier.wingDepth, AnalogMultiplier.wingSpan / 2);
    sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
    sink.drawBaselineText("GAIN", -25.333334f, 0);
  }

  @Override
  public void drawLabel(Canvas canvas, Paint paint) {
    // Assemble the icon.
    Path p = new Path();
    Paint strokePaint = new Paint(paint);
    PaintUtil.applyStrokeWidth(paint, 4f, strokePaint);
    strokePaint.setStyle(Paint.Style.STROKE);

    // Triangle.
    p.moveTo(-10, 10);
    p.lineTo(10, 0);
    p.lineTo(-10, -10);
    p.close();

    // Leads.
    p.moveTo(-20, 0);
    p.lineTo(-10, 0);
    p.moveTo(20, 0);
    p.lineTo(10, 0);

    strokePaint.setTextSize(paint.getTextSize() / 4);
    strokePaint.setTypeface(Typeface.SANS_SERIF);
    strokePaint.setTextAlign(Paint.Align.CENTER);

    // Draw the model.
    canvas.save();
    // The 4x scale with a quarter-size text paint keeps the G at the paint's own size; the y flip
    // is undone before the text so it is not mirrored.
    canvas.scale(4f, 4f);
    canvas.translate(position.x, position.y);
    canvas.scale(1, -1);
    canvas.drawPath(p, strokePaint);
    canvas.scale(1, -1);

    strokePaint.setStyle(Paint.Style.FILL);
    // Label inside triangle.
    float textOffset = -4.6666665f;
    canvas.drawText("G", textOffset, 4f, strokePaint);
    canvas.restore();
  }
}
