/*
 * Transfer-function block backed by a filter component and a Laplace simulation model. drawLabel
 * renders a small icon of a box with two leads and an "s". draw lays out the full schematic
 * symbol: a boxed "H(S)" with a pin on each side, the label above and the value below.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.FilterComponent;

import app.util.PaintUtil;

public class LaplaceBlock extends CircuitElement {
  public LaplaceBlock() {
    super(new FilterComponent());
    setModel(new b.d.a.l7.xspice.LaplaceBlock());
  }

  @Override
  public void drawLabel(Canvas canvas, Paint paintCanvas) {
    Path path = new Path();
    // Works on a copy, so the caller's Paint keeps its stroke, style and text settings.
    Paint paint = new Paint(paintCanvas);
    PaintUtil.divideStrokeWidth(paintCanvas, 4, paint);
    paint.setStyle(Paint.Style.STROKE);
    path.addRect(-10, 10, 10, -10, Path.Direction.CW);
    path.moveTo(-20, 0);
    path.lineTo(-10, 0);
    path.moveTo(20, 0);
    path.lineTo(10, 0);
    // Quartering the text size offsets the 4x canvas scale applied next, so the "s" appears at the
    // caller's text size.
    paint.setTextSize(paintCanvas.getTextSize() / 4);
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.save();
    // Scaling comes before the translate, so position is applied in scaled units and lands four
    // times as far from the origin on screen.
    canvas.scale(4, 4);
    canvas.translate(position.x, position.y);
    // Flips y so the path is drawn with positive y upward. The flip is undone before the text is
    // drawn, so the glyph is not mirrored.
    canvas.scale(1, -1);
    canvas.drawPath(path, paint);
    canvas.scale(1, -1);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText("s", 0, 14 / 3f, paint);
    canvas.restore();
  }

  @Override
  public void draw(GraphicsSink g) {
    float scale = 50;
    float x = -30;
    g.getTextPaint().getTextSize();
    g.movePenTo(-scale, 0);
    // Pin 2 sits at the left end (x = -50) and pin 1 at the right (x = 50), each with a 20-unit
    // lead and no pin name.
    g.drawLabel(2, "", 20, PinSide.LEFT, PinKind.NONE);
    g.movePenTo(scale, 0);
    g.drawLabel(1, "", 20, PinSide.RIGHT, PinKind.NONE);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawText(getLabel(), 0, -74f / 3);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    g.drawPropertyValue(elementData.valueProperty(), elementData, 0, 74f / 3);
    // The body is 60 by 40, from x = -30 to 30; the triangle drawn next marks the input on its
    // left edge.
    g.drawRect(x, 20, -x, -20f);

    float wingDepth = AnalogMultiplier.wingDepth;
    float wingSpan = AnalogMultiplier.wingSpan;
    g.fillTriangle(x, 0, x - wingDepth, -wingSpan / 2, x - wingDepth, wingSpan / 2);

    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
    g.drawBaselineText("H(S)", 0, 0);
  }

  @Override
  public RectF getBoundingBox() {
    float io = 40;
    float hs = 20;
    return new RectF(-io, -hs, io, hs);
  }

  @Override
  public String getComponentName() {
    return "LaplaceBlock";
  }

  @Override
  public boolean isSpecial() {
    return true;
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Transfer_function";
  }
}
