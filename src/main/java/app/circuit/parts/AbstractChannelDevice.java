/*
 * Draws a two-winding coupled-coil symbol whose loop count per winding depends on hasBubble: four
 * loops when it returns true, three otherwise. pinSpacing comes from that count, so every winding
 * spans the same 30 units. draw traces the left winding between pins 1 and 2 and the right winding
 * between pins 3 and 4. With the bubble it also adds a pair of core lines and a fifth pin. The
 * value and the two turn counts are drawn as text beside the windings.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.InductorComponent;

public abstract class AbstractChannelDevice extends CircuitElement {
  /**
   * Dividing 15 by the loop count keeps 2 * count * pinSpacing at 30. With 3 loops pinSpacing is 5
   * and the half spacing is 2.5; with 4 loops they are 3.75 and 1.875.
   */
  public final float pinSpacing = 15 / (float) getPinCount2();
  public final float halfPinSpacing = pinSpacing * 0.5f;

  public AbstractChannelDevice(app.automaton.CircuitElement component) {
    super(component);
  }

  @Override public RectF getBoundingBox() {
    float r = 10;
    return new RectF(-r, -r, r, r);
  }

  @Override public void draw(GraphicsSink g) {

    // Pin 1 sits at (-10,-20), and the 5-unit lead takes the pen to y -15, where the first loop
    // starts.
    g.movePenTo(-10, -20);
    g.markPinPosition(1);
    g.lineBy(0, 5);
    // left winding
    for (int i = 0; i < getPinCount2(); i++) {
      // Each pass draws a short stub, returns to x -10 and advances y by 2 * pinSpacing. With 3
      // loops the stubs land at y -15, -5 and 5, and the pen ends at y 15.
      g.lineBy(halfPinSpacing, 0);
      g.moveBy(-halfPinSpacing, pinSpacing * 2);
    }
    // This closing stub at y 15 comes before the lead reaches pin 2 at (-10,20).
    g.moveBy(halfPinSpacing, 0);
    g.lineBy(-halfPinSpacing, 0);
    g.lineBy(0, 5);
    g.markPinPosition(2);
    for (int i = 0; i < getPinCount2(); i++) {
      // y is the centre of loop i: with pinSpacing 5 the centres are -10, 0 and 10. Each arc's box
      // spans y ± pinSpacing, so adjacent loops meet at the stubs.
      float y = (i * 2 + 1) * pinSpacing + -15;
      g.drawArc(halfPinSpacing - pinSpacing - 10, y + pinSpacing, halfPinSpacing + pinSpacing - 10, y - pinSpacing, 270, 180);
    }

    // right winding
    g.movePenTo(10, -20);
    g.markPinPosition(3);
    g.lineBy(0, 5);
    for (int i = 0; i < getPinCount2(); i++) {
      g.lineBy(-halfPinSpacing, 0);
      g.moveBy(halfPinSpacing, pinSpacing * 2);
    }
    g.moveBy(-halfPinSpacing, 0);
    g.lineBy(halfPinSpacing, 0);
    g.lineBy(0, 5);
    g.markPinPosition(4);
    for (int i = 0; i < getPinCount2(); i++) {
      float y = (i * 2 + 1) * pinSpacing + -15;
      // These arcs mirror the left ones: their boxes are shifted to x 10, and the sweep starts at
      // 90 instead of 270, so the half circles face the other way.
      g.drawArc(-halfPinSpacing - pinSpacing + 10, y + pinSpacing, -halfPinSpacing + pinSpacing + 10, y - pinSpacing, 90, 180);
    }

    if (hasBubble()) {
      g.movePenTo(-3 / 2f, 15);
      g.lineBy(0, -30);
      g.moveBy(3, 0);
      g.lineBy(0, 30);

      g.movePenTo(10, 0);
      g.lineBy(10, 0);
      g.markPinPosition(5);
    }

    g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
    g.drawPropertyValue(elementData.valueProperty(), elementData, -14.666666f, 10);
    g.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
    g.drawPropertyField(InductorComponent.primaryTurns, elementData, -14.666666f, -10);
    g.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
    g.drawText(getLabel(), 14.666666f, 10);
    g.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
    g.drawPropertyField(InductorComponent.secondaryTurns, elementData, 14.666666f, -10);
  }

  public int getPinCount2() {
    return hasBubble() ? 4 : 3;
  }

  public abstract boolean hasBubble();
}
