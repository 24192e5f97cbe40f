/*
 * Voltage-controlled oscillator part drawn as a circle labelled VCO with a pin on each side. It
 * reads the live frequency from the FunctionSource model's generator output. needsRedraw caches
 * that frequency and marks the part dirty only when it changes. draw shows the frequency with any
 * phase shift whenever drawing is false.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;

import app.tasks.TextUtil;

import app.util.PaintUtil;

import b.d.a.l7.xspice.FunctionSource;

import circuit.element.OscillatorSource;

public class Vco extends CircuitElement {
  /**
   * Last frequency seen by needsRedraw. It starts at 0, so the first nonzero output triggers a
   * redraw.
   */
  public double frequency;

  @Override
  public void draw(GraphicsSink g) {
    // Equals half the text size, because dividing by 4 and then by 0.5 is dividing by 2.
    float labelOffset = g.getTextPaint().getTextSize() / 4 / 0.5f;
    float ex = 40;
    float r = 15;
    // The pen walks from x = -40, where pin 2 sits. A 25-unit lead runs to the circle at -15, a
    // 30-unit gap crosses it, and a 25-unit lead runs to pin 1 at x = 40.
    g.moveBy(-ex, 0);
    g.markPinPosition(2);
    g.lineBy(r + 10, 0);
    g.moveBy(r + 15, 0);
    g.lineBy(r + 10, 0);
    g.markPinPosition(1);
    g.drawArcSegment(0, 0, r);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
    g.drawBaselineText("VCO", 0, 0);
    float wingDepth = AnalogMultiplier.wingDepth;
    float wingSpan = AnalogMultiplier.wingSpan;
    g.fillTriangle(-r, 0, -r - wingDepth, -wingSpan / 2, -r - wingDepth, wingSpan / 2);
    if (!drawing) {
      g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
      g.drawText(getLabel(), 0, -59 / 3f);
      g.setLayer(PcbLayer.SIMULATION_LAYER);

      g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
      String parmTextS = TextUtil.formatSi(((FunctionSource) (elementData.circuit)).functionGenerator.functionGenerator.output, 4, "Hz");
      // The phase is appended only when nonzero, so a zero phase shows the frequency alone.
      String textS = ((OscillatorSource) elementData).phaseShiftValue.numericValue != 0 ? PaintUtil.concatBuilder(parmTextS, " ").append(TextUtil.formatSi(((OscillatorSource) elementData).phaseShiftValue.numericValue, 4, "°")).toString() : parmTextS;
      g.drawBaselineText(textS, 0, 59 / 3f);
      // The value line sits half a text height further out than the frequency line.
      g.drawPropertyValue(elementData.valueProperty(), elementData, 0, labelOffset + 59 / 3f);
    }
  }

  public Vco() {
    super(new OscillatorSource());
    setModel(new FunctionSource());
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-30, -15, 30, 15);
  }

  @Override
  public boolean isSpecial() {
    return true;
  }

  @Override
  public String getComponentName() {
    return "Vco";
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Voltage-controlled_oscillator";
  }

  @Override
  public boolean needsRedraw() {
    double udt = ((FunctionSource) (elementData.circuit)).functionGenerator.functionGenerator.output;
    // The comparison is exact, so any change in the output, however small, marks the part dirty.
    if (frequency != udt) {
      frequency = udt;
      dirty = true;
    }
    return super.needsRedraw();
  }
}
