/*
 * Draws a switch with throwCount stacked sections, each a common pin on the left and two contacts
 * on the right, and reports 3 × throwCount pin nodes. The blade direction follows isClosed, and
 * getTotalHeight sizes both the bounding box and the label position.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.circuit.element2.ResistorNetwork;
import app.circuit.editor.Pin;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.PoleCountModel;

public class DoubleThrowSwitch extends SwitchComponent {
  /**
   * 20 plus 40 per extra section, e.g. 3 sections give 100.
   */
  public float getTotalHeight() {
    return 20 + (((PoleCountModel)elementData).throwCount - 1) * 40;
  }

  @Override
  public void draw(GraphicsSink sink) {
    float x = 0;
    int ct = ((PoleCountModel)elementData).throwCount;
    for (int i = 0; i < ct; i++) {
      // Sections are 40 apart and centred on 0: with 3 sections y is -40, 0 and 40.
      float y = i * 40f - (ct - 1) * 40f / 2;
      sink.movePenTo(x - 30, y);
      sink.drawPinLabel(labelFor(i * 3 + 1), i * 3 + 1, "", 20, PinSide.LEFT, PinKind.NONE);
      sink.movePenTo(x + 30, y + 10);
      sink.drawPinLabel(labelFor(i * 3 + 3), i * 3 + 3, "", 20, PinSide.RIGHT, PinKind.NONE);
      sink.movePenTo(x + 30, y - 10);
      sink.drawPinLabel(labelFor(i * 3 + 2), i * 3 + 2, "", 20, PinSide.RIGHT, PinKind.NONE);
      sink.movePenTo(x - 10, y);
      // Closed swings the blade to the contact at y - 10 (pin i*3 + 2); open swings it to y + 10
      // (pin i*3 + 3).
      if (isClosed()) {
        sink.lineBy(x + 20, -10);
      } else {
        sink.lineBy(x + 20, 10);
      }
      sink.drawDisc(x - 10, y, Pin.getPinRadius());
      sink.drawDisc(x + 10, y + 10, Pin.getPinRadius());
      sink.drawDisc(x + 10, y - 10, Pin.getPinRadius());
    }
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawText(getLabel(), x, -getTotalHeight() / 2 - (4 + 2 / 3f) - Pin.getPinRadius());
  }

  @Override
  public String getComponentName() {
    return "DoubleThrowSwitch";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20, -getTotalHeight() / 2, 20, getTotalHeight() / 2);
  }

  @Override
  public int[] getPinNodes() {
    int[] result = new int[((PoleCountModel)elementData).throwCount * 3];
    for (int i = 0; i < result.length; i++) {
      result[i] = i + 1;
    }
    return result;
  }

  public DoubleThrowSwitch() {
    setModel(new ResistorNetwork());
  }
}
