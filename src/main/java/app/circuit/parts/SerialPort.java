/*
 * Draws a serial port block with 8 data outputs on the right, 8 data inputs on the left, fixed
 * control pins, and up to eight handshake pins drawn only when the element reports them. Pin nodes
 * are 1 through 30 whichever optional pins are drawn.
 */
package app.circuit.parts;

import android.graphics.Paint.Align;
import android.graphics.RectF;

import app.automaton.cell.SerialPortLogic;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.SerialPortElement;

public class SerialPort extends AbstractGate {
  @Override
  public void draw(GraphicsSink sink) {
    PinSide right = PinSide.RIGHT;
    PinKind none = PinKind.NONE;
    PinSide left = PinSide.LEFT;
    sink.setDrawPinNames(true);
    for (int i = 0; i < 8; i++) {
      // y = -(4 - i) × 20 + 110 places the data rows from 30 to 170 in steps of 20; outputs are
      // pins 1–8 and inputs 9–16, and each 30-long lead from ±100 ends at the box edge at ±70.
      sink.movePenTo(100, -((float)8 / 2 - i) * 20 + 100 + 10);
      sink.drawLabel(i + 1, PaintUtil.indexedName("DOUT", i), 30, right, none);
      sink.movePenTo(-100, -((float)8 / 2 - i) * 20 + 100 + 10);
      sink.drawLabel(i + (8 + 1), PaintUtil.indexedName("DIN", i), 30, left, none);
    }
    // Fixed control pins: 18 clock and 17 ~RESET on the left, 20 WR and 22 TxRDY on the left with
    // 19 RD and 21 RxRDY opposite them on the right.
    sink.movePenTo(-100, -10);
    sink.drawLabel(18, "", 30, left, PinKind.CLOCK);
    sink.movePenTo(-100, -30);
    sink.drawLabel(17, "~RESET", 30, left, PinKind.INVERTED);
    sink.movePenTo(-100, -70);
    sink.drawLabel(20, "WR", 30, left, none);
    sink.movePenTo(100, -70);
    sink.drawLabel(19, "RD", 30, right, none);
    sink.movePenTo(100, -90);
    sink.drawLabel(21, "RxRDY", 30, right, none);
    sink.movePenTo(-100, -90);
    sink.drawLabel(22, "TxRDY", 30, left, none);
    // optional handshake pins
    if (((SerialPortElement)elementData).hasDsrOnUsb()) {
      sink.movePenTo(100, -10 - 40 - 80);
      sink.drawLabel(23, "~DSR", 30, right, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasDtrOnUsb()) {
      sink.movePenTo(-100, -10 - 40 - 80);
      sink.drawLabel(24, "~DTR", 30, left, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasCtsOnUsb()) {
      sink.movePenTo(100, -30 - 40 - 80);
      sink.drawLabel(25, "~CTS", 30, right, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasRtsOnUsb()) {
      sink.movePenTo(-100, -30 - 40 - 80);
      sink.drawLabel(26, "~RTS", 30, left, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasDcdOnUsb()) {
      sink.movePenTo(100, -10);
      sink.drawLabel(29, "~DCD", 30, right, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasRiOnUsb()) {
      sink.movePenTo(100, -30);
      sink.drawLabel(30, "~RI", 30, right, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasBreakInterruptOnUsb()) {
      sink.movePenTo(100, -10 - 40 - 40 - 80);
      sink.drawLabel(27, "~BRKINT", 30, right, PinKind.INVERTED);
    }
    if (((SerialPortElement)elementData).hasBreakOnUsb()) {
      sink.movePenTo(-100, -10 - 40 - 40 - 80);
      sink.drawLabel(28, "~BREAK", 30, left, PinKind.INVERTED);
    }

    // The box spans ±70 by ±180; the label goes above its top edge and the property value below
    // its bottom edge, each offset by about 4.67.
    sink.drawRect(-70, 180, 70, -180);

    float textHeight = 4 + 2 / 3f;
    sink.setTextAlign(Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawText(getLabel(),  0, 180 + textHeight);
    sink.setTextAlign(Align.CENTER, VerticalAlign.TOP);
    sink.drawPropertyValue(getOutputPin(), elementData, 0, -180 - textHeight);
  }

  public SerialPort() {
    super(new SerialPortElement());
    setModel(new SerialPortLogic());
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Serial_port";
  }

  @Override
  public String getComponentName() {
    return "SerialPort";
  }

  @Override
  public int[] getPinNodes() {
    int[] nodes = new int[30];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = i + 1;
    }
    return nodes;
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-90, -180, 90, 180);
  }
}
