/*
 * D latch part drawn as a box with D and ~LE inputs on the left and Q and inverted ~Q outputs on
 * the right. It is backed by a DLatchComponent model. draw lays it out in schematic units through
 * GraphicsSink. drawLabel paints a small icon straight onto a Canvas at four times scale, using
 * its own copy of the paint.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.automaton.cell.DLatchComponent;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ElementGroup;
import app.util.PaintUtil;

public class DLatch extends AbstractGate {
  public DLatch() {
    super(new ElementGroup());

    setModel(new DLatchComponent());
  }

  @Override public boolean isSpecial() {
    return true;
  }

  @Override public String getComponentName() {
    return "DLatch";
  }

  @Override public RectF getBoundingBox() {
    return new RectF(-40, -20, 40, 20);
  }

  @Override public void draw(GraphicsSink g) {
    g.setDrawPinNames(true);
    float labelSize = 20;

    // Each movePenTo positions the next pin label. Left pins sit at x -50 and right pins at x 50,
    // with y 10 and -10 for the upper and lower rows.
    g.movePenTo(-50, 10);
    g.drawLabel(1, "D", labelSize, PinSide.LEFT, PinKind.NONE);

    g.movePenTo(-50, -10);
    g.drawLabel(2, "~LE", labelSize, PinSide.LEFT, PinKind.NONE);

    g.movePenTo(50, -10);
    g.drawLabel(4, "~Q", labelSize, PinSide.RIGHT, PinKind.INVERTED);

    g.movePenTo(50, 10);
    g.drawLabel(5, "Q", labelSize, PinSide.RIGHT, PinKind.NONE);

    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    // The label is placed at y 24.67 and the value at -24.67, each 4.67 units beyond the box's ±20
    // edges.
    g.drawText(getLabel(), 0, 24.666666f);

    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawPropertyValue(elementData.valueProperty(), elementData, 0, -24.666666f);

    g.drawRect(-30, 20, 30, -20);
  }

  @Override public void drawLabel(Canvas canvas, Paint p) {
    Path path = new Path();

    // Working on a copy leaves the caller's paint untouched. Its stroke width comes from PaintUtil
    // with the same factor of 4 used to scale the canvas.
    Paint paint = new Paint(p);
    PaintUtil.scaleStrokeWidth(p, 4f, paint);
    paint.setStyle(Paint.Style.STROKE);

    // save and restore bracket the scale, translate and flips, so the caller's canvas matrix is
    // unchanged afterwards.
    canvas.save();

    float scale = 4f;
    canvas.scale(scale, scale);
    canvas.translate(position.x, position.y);
    // Flipping y makes positive y point up, matching draw's coordinates for the path.
    canvas.scale(1f, -1f);

    path.addRect(-10, 20, 10, -20, Path.Direction.CW);
    path.moveTo(-20, 10);
    path.lineTo(-10, 10);
    path.moveTo(-20, -10);
    path.lineTo(-10, -10);

    path.moveTo(20, 10);
    path.lineTo(10, 10);
    // The circle on the lower output marks the inverted ~Q.
    path.addCircle(15, -10, 5, Path.Direction.CW);

    // Dividing by the canvas scale of 4 keeps the text at the caller's on-screen size.
    paint.setTextSize(p.getTextSize() / 4);
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setTextAlign(Paint.Align.CENTER);

    canvas.drawPath(path, paint);

    // The flip is undone before text so the glyphs are not mirrored. Text y values now grow
    // downward, so -5.33 is above the centre line.
    canvas.scale(1f, -1f);

    paint.setStyle(Paint.Style.FILL);

    paint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText("D", -5.3333335f, -5.3333335f, paint);
    canvas.drawText("LE", -5.3333335f, 14.666666f, paint);

    canvas.restore();

  }
}
