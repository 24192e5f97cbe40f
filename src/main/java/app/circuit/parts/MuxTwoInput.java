/*
 * Draws a two-input multiplexer as a trapezoid with inputs 0 and 1 on the left, an output on the
 * right and a select pin at the bottom, bound to an ElementGroup with a Comparator2 model.
 */
package app.circuit.parts;

import android.graphics.Paint.Align;
import android.graphics.RectF;

import app.automaton.Comparator2;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ElementGroup;

public class MuxTwoInput extends AbstractGate {
  /**
   * 9 / tan 25° ≈ 19.30 wide body; labelOffset5 ≈ 20.35, so leads from ±30 reach its edges at
   * ±9.65.
   */
  public static final float gateWidth = 9 / (float)Math.tan(Math.toRadians(25));
  public static final float labelOffset5 = (60 - gateWidth) / 2;

  @Override
  public void draw(GraphicsSink sink) {
    sink.setDrawPinNames(true);
    sink.setDrawPinNumbers(true);
    // Half the text size; the property value sits that far past the label.
    float scale = sink.getTextPaint().getTextSize() / 4 / 0.5f;
    sink.moveBy(-30, 10);
    sink.drawLabel(2, "0", labelOffset5, PinSide.LEFT, PinKind.NONE);
    sink.movePenTo(-30, -10);
    sink.drawLabel(3, "1", labelOffset5, PinSide.LEFT, PinKind.NONE);
    sink.movePenTo(30, 0);
    sink.drawLabel(1, "", labelOffset5, PinSide.RIGHT, PinKind.NONE);
    // The select lead from y = -40 is 20.5 long and ends at -19.5, where the slanted bottom edge
    // from (-9.65, -24) to (9.65, -15) crosses x = 0.
    sink.movePenTo(0, -40);
    sink.drawLabel(4, "", 20.5f, PinSide.BOTTOM, PinKind.NONE);
    // trapezoid body of the multiplexer
    sink.movePenTo(-gateWidth / 2, -24);
    sink.drawLineTo(-gateWidth / 2, 24);
    sink.drawLineTo(gateWidth / 2, 15);
    sink.drawLineTo(gateWidth / 2, -15);
    sink.drawLineTo(-gateWidth / 2, -24);
    sink.drawLineTo(-gateWidth / 2, 24);

    float textHeight = 28 + 2 / 3f;
    sink.setTextAlign(Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawText(getLabel(), 4 + 2 / 3f, textHeight);

    sink.setTextAlign(Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawPropertyValue(elementData.valueProperty(), elementData, 4 + 2 / 3f, textHeight + scale);
  }

  public MuxTwoInput() {
    super(new ElementGroup());
    setModel(new Comparator2());
  }

  @Override
  public String getTypeName() {
    return "MUX_2IN";
  }

  @Override
  public String getComponentName() {
    return "Multiplexer";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20, -30, 20, 24);
  }
}
