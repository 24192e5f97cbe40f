/*
 * Draws a bridge rectifier as a diamond with a pin at each corner, a cross and a dash mark, and
 * two small sine waves, and binds it to a SimpleElement with a BridgeNetwork model.
 */
package app.circuit.parts;

import android.graphics.Paint.Align;
import android.graphics.RectF;

import circuit.element2.BridgeNetwork;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.SimpleElement;

public class BridgeRectifier extends BasicElement {
  public BridgeRectifier() {
    super(new SimpleElement());
    setModel(new BridgeNetwork());
  }

  // one sine period as the AC symbol
  public final void drawWave(float x, float y, GraphicsSink sink) {
    sink.movePenTo(x - 3, y);
    // 33 points, i from 0 to 32, so the sine over 32 steps completes one full period back at 0,
    // with amplitude 2.5.
    for (int i = 0; i < 8 * 4 + 1; i++) {
      float dx = PaintUtil.interpolate(
          (float)i, 6, 8 * 4, x - 3);
      sink.drawLineTo(dx,
          (float)Math.sin(2 * i * Math.PI / (8 * 4)) * 2.5f);
    }
  }

  @Override
  public void draw(GraphicsSink sink) {
    sink.movePenTo(-20, 0);

    // Each pin gets a 3-unit stub and then a 17-by-17 diagonal; the four diagonals meet at (0,
    // ±17) and (±17, 0), forming the diamond.
    sink.markPinPosition(1);
    sink.lineBy(3, 0);
    sink.lineBy(17, 17);

    sink.movePenTo(20, 0);
    sink.markPinPosition(2);
    sink.lineBy(-3, 0);
    sink.lineBy(-17, -17);

    sink.movePenTo(0, 20);
    sink.markPinPosition(3);
    sink.lineBy(0, -3);
    sink.lineBy(17, -17);

    sink.movePenTo(0, -20);
    sink.markPinPosition(4);
    sink.lineBy(0, 3);
    sink.lineBy(-17, 17);

    // A cross centred at (0, 10) and a 5-wide dash at y = -10.
    sink.movePenTo(0, 7.5f);
    sink.lineBy(0, 5);
    sink.moveBy(5 / 2f, -5 / 2f);
    sink.lineBy(-5, 0);
    sink.movePenTo(5 / 2f, -10);
    sink.lineBy(-5, 0);

    drawWave(-8.5f, 0, sink);
    drawWave(8.5f, 0, sink);

    sink.setTextAlign(Align.LEFT, VerticalAlign.CENTER);
    sink.drawText(getLabel(),  13, 10);
    sink.setTextAlign(Align.LEFT, VerticalAlign.CENTER);
    sink.drawPropertyValue(getOutputPin(), elementData, 13, -10);
  }

  @Override
  public String getComponentName() {
    return "BridgeRectifier";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-10, -10, 10, 10);
  }
}
