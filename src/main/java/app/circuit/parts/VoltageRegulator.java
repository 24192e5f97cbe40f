/*
 * Three-pin regulator part backed by a SubcircuitModel with PINS_3 nodes: IN is pin 1 on the left,
 * GND is pin 2 below and OUT is pin 3 on the right. draw labels the pins around a 60 by 30 box.
 * drawLabel paints a small icon onto a Canvas at four times scale, using the same save, scale and
 * flip steps as DLatch.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.automaton.Element2;
import app.automaton.SubcircuitModel;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.SubcircuitComponent;
import app.util.PaintUtil;

public class VoltageRegulator extends AbstractSimulatedPart {

  public VoltageRegulator() {
    super(new SubcircuitComponent());

    SubcircuitModel model = new SubcircuitModel();
    model.setNodes(Element2.PINS_3);
    setModel(model);

  }

  @Override public String getComponentName() {
    return "VoltageRegulator";
  }

  @Override public RectF getBoundingBox() {
    return new RectF(-30, -10, 30, 20);
  }

  @Override public void draw(GraphicsSink g) {
    g.movePenTo(-40, 10);
    // The pins sit 10 units outside the box, at x ±40 and y 10. GND sits at y -20, below the box's
    // -10 edge.
    g.drawLabel(1, "IN", 10, PinSide.LEFT, PinKind.NONE);

    g.movePenTo(40, 10);
    g.drawLabel(3, "OUT", 10, PinSide.RIGHT, PinKind.NONE);

    g.movePenTo(0, -20);
    g.drawLabel(2, "GND", 10, PinSide.BOTTOM, PinKind.NONE);

    g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
    g.drawText(getLabel(), 4.6666665f, -14.666666f);

    g.drawRect(-30, 20, 30, -10);
    g.setLayer(getLayer());
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    g.drawPropertyValue(getOutputPin(), elementData, 0, 24.666666f);
  }

  @Override public void drawLabel(Canvas canvas, Paint p) {
    Path path = new Path();

    Paint paint = new Paint(p);
    PaintUtil.scaleStrokeWidth(p, 4f, paint);
    paint.setStyle(Paint.Style.STROKE);

    canvas.save();

    float scale = 4f;
    canvas.scale(scale, scale);
    canvas.translate(position.x, position.y);
    canvas.scale(1f, -1f);

    // The icon box spans y 0 to 10. The side leads sit at its midline, y 5, and the GND lead hangs
    // from y 0 to -10.
    path.addRect(-10, 10, 10, 0, Path.Direction.CW);
    float marginY = 5f;
    path.moveTo(-20, marginY);
    path.lineTo(-10, marginY);
    path.moveTo(20, marginY);
    path.lineTo(10, marginY);
    path.moveTo(0, -10);
    path.lineTo(0, 0);

    canvas.drawPath(path, paint);

    canvas.scale(1f, -1f);

    paint.setStyle(Paint.Style.FILL);

    canvas.restore();

  }
}
