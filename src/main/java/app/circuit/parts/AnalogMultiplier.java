/*
 * Draws a multiplier symbol, a circle with a cross and arrowheads on two inputs, and binds it to a
 * GainElement2 element with a MultiplierBlock model. The fixed bounding box of ±20 encloses the
 * circle of radius 10.
 */
package app.circuit.parts;

import android.graphics.Paint.Align;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import b.d.a.l7.xspice.MultiplierBlock;
import circuit.element.GainElement2;

public class AnalogMultiplier extends CircuitElement {
  /**
   * Arrowhead size: base width sin 25° × 16 ≈ 6.76 and depth cos 25° × 8 ≈ 7.25; draw splits the
   * width evenly on both sides of each arrow's axis.
   */
  public static final float wingSpan = (float)(Math.sin(Math.toRadians(25)) * 16);
  public static final float wingDepth = (float)(Math.cos(Math.toRadians(25)) * 8);

  @Override
  public void draw(GraphicsSink sink) {
    // Half the text size, e.g. 5 for a size of 10; the property value is placed that far past the
    // label.
    float scale = sink.getTextPaint().getTextSize() / 4 / 0.5f;
    // Each lead is 20 long, so from ±30 it ends on the circle of radius 10.
    sink.movePenTo(-30, 0);
    sink.drawLabel(2, "", 20, PinSide.LEFT, PinKind.NONE);
    sink.movePenTo(30, 0);
    sink.drawLabel(1, "", 20, PinSide.RIGHT, PinKind.NONE);
    sink.movePenTo(0, -30);
    sink.drawLabel(3, "", 20, PinSide.BOTTOM, PinKind.NONE);

    float textHeight = 14.666666f;
    sink.setTextAlign(Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawText(getLabel(), 0, textHeight);
    sink.setTextAlign(Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawPropertyValue(elementData.valueProperty(), elementData, 0, textHeight + scale);

    // circle with a multiplication cross
    sink.drawArcSegment(0, 0, 10);
    sink.movePenTo(-3, -3);
    sink.drawLineTo(3, 3);
    sink.movePenTo(-3, 3);
    sink.drawLineTo(3, -3);

    // input arrow heads on the circle
    sink.fillTriangle(-10, 0, -10 - wingDepth, -wingSpan / 2,
        -10 - wingDepth, wingSpan / 2);
    sink.fillTriangle(0, -10, -wingSpan / 2, -10 - wingDepth,
        wingSpan / 2, -10 - wingDepth);
  }

  public AnalogMultiplier() {
    super(new GainElement2());
    setModel(new MultiplierBlock());
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Analog_multiplier";
  }

  @Override
  public String getComponentName() {
    return "Multiply";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20, -20, 20, 20);
  }
}
