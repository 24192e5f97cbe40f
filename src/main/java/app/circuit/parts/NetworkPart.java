package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.sim.element.ButtonModel;
import circuit.element.IpAddressComponent;
import app.util.PaintUtil;

/**
 * Network component with eight inputs and eight outputs.
 */
public class NetworkPart extends CircuitElement {
  public NetworkPart(String ip) {
    super(new IpAddressComponent());
    setModel(new ButtonModel());

    // Set the IP address.
    setStringProperty(IpAddressComponent.ipAddressProperty, ip);
  }

  @Override
  public String getComponentName() {
    return "Network";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-36 - 4, -80, 36 + 4, 80);
  }

  @Override
  public void draw(GraphicsSink sink) {
    // Draw lead wires.
    int baseLineWeight = 8;
    // Row pin goes at y = 20 * pin - 70, from -70 to 70. markPinPosition gets 8 - pin on the left (8
    // down to 1) and 9 + pin on the right (9 to 16).
    for (int pin = 0; pin < 8; ++pin) {
      float y = 20 * pin - 70;
      sink.movePenTo(-50, y);
      sink.markPinPosition(baseLineWeight - pin);
      sink.lineBy(10, 0);
      sink.movePenTo(50, y);
      sink.markPinPosition(baseLineWeight + 1 + pin);
      sink.lineBy(-10, 0);
    }

    // Draw title and other markings.
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    // The label sits 84.67 from the centre, just beyond the outline's edge at 80. The value
    // mirrors it below.
    sink.drawText(getLabel(), 0, 84.666664f);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawPropertyValue(getOutputPin(), (IpAddressComponent) elementData, 0, -84.666664f);

    // Draw pin labels.
    String[] inputLabels = new String[] {"IN7", "IN6", "IN5", "IN4", "IN3", "IN2", "IN1", "IN0"};
    String[] outputLabels = new String[] {"OUT7", "OUT6", "OUT5", "OUT4", "OUT3", "OUT2", "OUT1", "OUT0"};
    for (int pin = 0; pin < 8; ++pin) {
      float y = 20 * pin - 70;
      sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
      sink.drawBaselineText(inputLabels[pin], -35.333332f, y);
      sink.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
      sink.drawBaselineText(outputLabels[pin], 35.333332f, y);
    }

    // Draw the outline.
    sink.drawRect(-40, 80, 40, -80);
  }

  @Override
  public void drawLabel(Canvas canvas, Paint paint) {
    // Assemble the icon.
    Path p = new Path();
    // The stroke settings go on a copy, so the caller's paint is left unchanged.
    Paint strokePaint = new Paint(paint);
    PaintUtil.applyStrokeWidth(paint, 4f, strokePaint);
    strokePaint.setStyle(Paint.Style.STROKE);

    // Leads.
    p.moveTo(-20, 0);
    p.lineTo(20, 0);
    p.moveTo(0, 0);
    p.lineTo(0, 8);
    p.moveTo(-10, 0);
    p.lineTo(-10, -8);
    p.moveTo(10, 0);
    p.lineTo(10, -8);

    // Boxes at the lead ends.
    p.addRect(-6, 14, 6, 8, Path.Direction.CW);
    p.addRect(-16, -8, -4, -14, Path.Direction.CW);
    p.addRect(4, -8, 16, -14, Path.Direction.CW);

    // Draw the model.
    canvas.save();
    canvas.scale(4f, 4f);
    canvas.translate(position.x, position.y);
    canvas.scale(1, -1);
    canvas.drawPath(p, strokePaint);
    canvas.restore();
  }
}
