/*
 * Current source symbol with two horizontal leads ending at pin 1 (-20,0) and pin 2 (20,0). It has
 * a radius-10 outline around the origin and an arrow pointing toward pin 2. The label and the
 * output value are drawn at y -13.67 and 13.67. rotate turns the part clockwise.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.CurrentSource;

public class DcCurrentSource extends CircuitElement {

  public DcCurrentSource(double value) {
    super(new CurrentSource());

    setModel(new app.automaton.CurrentSource(new app.automaton.VoltageSource(false)));
    setDoubleProperty(CurrentSource.currentSetting, value);
    rotateCounterClockwise();
    throw new AssertionError();
  }

  @Override public String getComponentName() {
    return "DcCurrentSource";
  }

  @Override public RectF getBoundingBox() {
    return new RectF(-10, -9, 10, 9);
  }

  @Override public void draw(GraphicsSink g) {
    g.moveBy(-20, 0);
    g.markPinPosition(1);
    g.lineBy(10, 0);
    g.moveBy(20, 0);
    g.lineBy(10, 0);
    g.markPinPosition(2);
    g.movePenTo(-5.3333335f, 0);
    g.drawLineTo(0.3333335f, 0);
    // The arrow head's tip is at x 5.33 and its base at x 0.33, where the shaft ends; the head is
    // 7 units tall.
    g.fillTriangle(5.3333335f, 0, 0.3333335f, 3.5f, 0.3333335f, -3.5f);
    g.drawArcSegment(0, 0, 10);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawText(getLabel(), 0, -13.666666f);
    g.setLayer(getLayer());
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    g.drawPropertyValue(getOutputPin(), elementData, 0, 13.666666f);
  }

  @Override public void rotate() {
    rotateClockwise();
  }
}
