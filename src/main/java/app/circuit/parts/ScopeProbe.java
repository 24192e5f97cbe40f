/*
 * Draws a scope probe as a meter with pins 1 and 2 at either end of its body and a text reading
 * taken from the meter element's real value. A probe outline is drawn separately, directly on a
 * canvas. The body width depends on the measure mode and sets the pin positions and the bounding
 * box, which covers only the band where the reading is drawn.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.circuit.element.MeterElement;
import app.circuit.element.RmsMeter;
import app.circuit.element.Voltmeter;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import app.tasks.TextUtil;
import app.util.PaintUtil;

public class ScopeProbe extends MeterSymbol implements Measurable {
  public boolean reversed;

  @Override
  public void drawLabel(Canvas canvas, Paint basePaint) {
    Paint paint = new Paint(basePaint);
    PaintUtil.scaleStroke(basePaint, 4, paint);
    paint.setStyle(Paint.Style.STROKE);

    // The 4x scale and the translation are undone on restore, so later drawing on the canvas is
    // unaffected.
    canvas.save();
    canvas.scale(4, 4);
    canvas.translate(position.x, position.y);

    // probe tip and body outline
    canvas.drawLine(-20, 20, -15, 15, paint);
    Path path = new Path();
    path.moveTo(-13.5f, 16.5f);
    path.lineTo(-3.5f, 6.5f);
    path.lineTo(3, 3);
    path.lineTo(18.5f, -12.5f);
    path.lineTo(12.5f, -18.5f);
    path.lineTo(-3, -3);
    path.lineTo(-6.5f, 3.5f);
    path.lineTo(-16.5f, 13.5f);
    path.close();
    canvas.drawPath(path, paint);
    canvas.restore();
  }

  @Override
  public float getBodyWidth() {
    // The first term evaluates to 0, so the width is 80 for any mode other than INSTANTANEOUS and
    // 60 for it.
    return (int)(0 * 7 / 0.5f / 12 +
        (getMeasureMode() != RmsMeter.RmsMode.INSTANTANEOUS ? 80 : 60));
  }

  @Override
  public void draw(GraphicsSink sink) {
    // Drawing happens on the simulation layer; the part layer is set again at the end so later
    // drawing does not stay on it.
    sink.setLayer(PcbLayer.SIMULATION_LAYER);
    sink.movePenTo(getBodyWidth() / 2, 0);
    sink.markPinPosition(2);
    sink.movePenTo(-getBodyWidth() / 2, 0);
    sink.markPinPosition(1);
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    MeterElement meter = (MeterElement)elementData.circuit;
    circuit.element.ScopeProbe scopeProbeSymbol = (circuit.element.ScopeProbe)elementData;
    int ch =scopeProbeSymbol.channelNumber;
    boolean clamped = (scopeProbeSymbol.clampState.enabled);
    double v = meter.getReal();
    // when clamped, show the direction as an arrow and the magnitude
    sink.drawBaselineText(
        (clamped ? (v >= 0 == reversed ? "\u2190" : "\u2192") : "") +
        TextUtil.formatSi((clamped? Math.abs(v) : v),4, scopeProbeSymbol.getUnit() +
                (getMeasureMode() == RmsMeter.RmsMode.AC_RMS ? " rms" :
                    getMeasureMode() == RmsMeter.RmsMode.DC_AVERAGE ? " avg" : "")),
        0, 4 + 2 / 3f);
    sink.setLayer(PcbLayer.PART_LAYER);
  }

  public ScopeProbe() {
    super(new circuit.element.ScopeProbe());
    setModel(new Voltmeter());
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Test_probe";
  }

  @Override
  public String getComponentName() {
    return "ScopeProbe";
  }

  @Override
  public String getHelpPath() {
    return "help/scope_probe.html";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-getBodyWidth() / 2, 4 + 2 / 3f, getBodyWidth() / 2, 15.333334f);
  }
}
