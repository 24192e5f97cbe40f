/*
 * Battery-style DC voltage source drawn vertically, with pin 1 at the top (0,20) and pin 2 at the
 * bottom (0,-20). Between them are two cells of alternating long and short plates, with a plus
 * sign beside pin 1. The label and value are drawn as vertical text on either side.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.VoltageSource;

public class DcVoltageSource extends CircuitElement {

  public DcVoltageSource() {
    super(new VoltageSource());

    setModel(new app.automaton.VoltageSource(false));
  }

  @Override public String getComponentName() {
    return "DcVoltageSource";
  }

  @Override public RectF getBoundingBox() {
    return new RectF(-9, -20, 9, 20);
  }

  @Override public void draw(GraphicsSink g) {
    g.moveBy(0, 20);
    g.markPinPosition(1);
    g.lineBy(0, -11);
    // The pen starts each pass at x 0. Plates land at y 9 (18 wide), 3 (9 wide), -3 and -9. The
    // extra 6-unit step is skipped on the last pass, so the lead starts at y -9.
    for (int i = 0; i < 2; i++) {
      g.moveBy(-9, 0);
      g.lineBy(18, 0);
      g.moveBy(-4.5f, -6);
      g.lineBy(-9, 0);
      g.moveBy(4.5f, 0);
      if (i != 1) {
        g.moveBy(0, -6);
      }
    }

    g.lineBy(0, -11);
    g.markPinPosition(2);
    g.movePenTo(4.6666665f, 16.166666f);
    g.lineBy(5, 0);
    g.moveBy(-2.5f,-2.5f);
    g.lineBy(0, 5);
    g.setVerticalText(true);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    g.drawText(getLabel(), -13.666666f, 0);
    g.setLayer(getLayer());
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawPropertyValue(getOutputPin(), elementData, 13.666666f, 0);
  }
}
