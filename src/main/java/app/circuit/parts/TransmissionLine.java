/*
 * Four-pin transmission-line part drawn as two parallel conductors, with a zigzag when the lossy
 * option is on. The constructor chooses between a network model and a lossy-line model from the
 * SimulatorService setting. draw moves the value text so it stays clear of the zigzag.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.VerticalAlign;

import app.circuit.element2.LossyTransmissionLine;
import app.circuit.element2.TransmissionLineNetwork;

import circuit.element.LossyLine;

import com.taldavan.circuitsafari.SimulatorService;

public class TransmissionLine extends CircuitElement implements Labeled {
  public TransmissionLine() {
    super(new LossyLine());
    SimulatorService service = SimulatorService.instance;
    // A missing service instance, or compound models turned off, selects LossyTransmissionLine.
    setModel(service != null && service.useCompoundModels() ? new TransmissionLineNetwork() : new LossyTransmissionLine());
  }

  @Override
  public void drawLabel(Canvas c, Paint p) {
    // Position is divided by 0.5, i.e. doubled, to match the half scale applied next.
    translate(position.x / 0.5f, position.y / 0.5f);
    c.scale(0.5f, 0.5f);
    // Doubles the stroke width to cancel the 0.5 scale. This changes the passed Paint itself, so
    // the caller sees the doubled width afterwards.
    p.setStrokeWidth(p.getStrokeWidth() / 0.5f);
    super.drawLabel(c, p);
  }

  @Override
  public void draw(GraphicsSink g) {
    float hs = 20;
    float x = 10;
    float hdx = 30;
    float ex = 40;
    // Pins 1 and 3 are at (-40, 20) and (40, 20), and pins 2 and 4 are at (-40, -20) and (40,
    // -20), each with a 10-unit lead.
    g.movePenTo(-ex, hs);
    g.drawPinLabel(labelFor(1), 1, "", x, PinSide.LEFT, PinKind.NONE);
    g.movePenTo(ex, hs);
    g.drawPinLabel(labelFor(3), 3, "", x, PinSide.RIGHT, PinKind.NONE);
    g.movePenTo(-ex, -hs);
    g.drawPinLabel(labelFor(2), 2, "", x, PinSide.LEFT, PinKind.NONE);
    g.movePenTo(ex, -hs);
    g.drawPinLabel(labelFor(4), 4, "", x, PinSide.RIGHT, PinKind.NONE);
    if (((LossyLine) elementData).lossyValue.enabled) {
      // zigzag marking the lossy line
      float hpx = 5 / 2f;
      float dpy = 6, dy = 12;
      g.movePenTo(-hdx, 0);
      g.drawLineTo(-hdx / 2, 0);
      g.lineBy(hpx, -dpy);
      // The loop draws three rising and two falling strokes, each 5 wide and 12 tall. With the
      // half strokes of ±6 on either side, the path spans x = -15 to 15 and ends back at y = 0
      // before the last lead to x = 30.
      for (int i = 0; ; i++) {
        g.lineBy(hpx * 2, dy);
        if (i >= 2) {
          break;
        }
        g.lineBy(hpx * 2, -dy);
      }
      g.lineBy(hpx, -dpy);
      g.lineBy(hdx / 2, 0);
    }

    float dy = 5 / 2f;
    Opacity opacity = Opacity.OPAQUE;
    // Each conductor is a 60 by 5 opaque bar centred on y = ±20.
    g.drawFilledRect(-hdx, hs + dy, hdx, hs - dy, opacity);
    g.drawFilledRect(-hdx, -hs + dy, hdx, -hs - dy, opacity);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    // The label sits about 27.2 units from the centre (163/6), outside the upper bar.
    g.drawText(getLabel(), 0, 163 / 6f);
    g.setLayer(getLayer());

    // Lossy lines move the value away from the centre, where the zigzag is; plain lines centre it
    // between the bars.
    if (((LossyLine) elementData).lossyValue.enabled) {
      g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
      g.drawPropertyValue(getOutputPin(), elementData, 0, -163 / 6f);
    } else {
      g.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
      g.drawPropertyValue(getOutputPin(), elementData, 0, 0);
    }
  }

  @Override
  public RectF getBoundingBox() {
    float io = 30;
    float hs = 20;
    return new RectF(-io, -hs, io, hs);
  }

  @Override
  public String getComponentName() {
    return "TransmissionLine";
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Transmission_line";
  }
}
