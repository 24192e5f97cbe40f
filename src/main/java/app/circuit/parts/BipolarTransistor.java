/*
 * Draws a bipolar transistor symbol whose polarity comes from the subclass through isNType, which
 * swaps collector and emitter pins 1 and 3 between top and bottom and changes where the emitter
 * arrowhead sits. Two element flags add pins: the substrate flag adds pin 4 on the right and moves
 * the text right. The temperature flag, read by isSwitchOn, adds pin 5 and pushes the base 20
 * further left, which getBoundingBox matches by moving its left edge from -20 to -40.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

public abstract class BipolarTransistor extends CircuitElement implements Labeled {
  public abstract boolean isNType();
  public BipolarTransistor(circuit.element.BipolarTransistor elementData) {
    super(elementData);
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Bipolar_junction_transistor";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20 + (isSwitchOn() ? -20 : 0), -20, 10, 20);
  }

  @Override
  public void fillCenter(PointF center) {
    center.set(0, 0);
  }

  /**
   * tan 35° × 13 ≈ 9.10 and tan 35° × 17 ≈ 11.90; terminalSpacing is then 30 − 9.10 − 5 ≈ 15.90,
   * the collector and emitter lead length from ±30, after which each diagonal runs 9.10 over 13
   * units to the base bar.
   */
  public static final float baseOffset = (float)(Math.tan(Math.toRadians(35)) * 13);
  public static final float emitterOffset = (float)(Math.tan(Math.toRadians(35)) * 17);
  public static final float terminalSpacing = 30 - baseOffset - 5;

  public boolean isSwitchOn() {
    return ((circuit.element.BipolarTransistor) elementData).hasTemperaturePin.enabled;
  }

  @Override
  public void draw(GraphicsSink sink) {
    float x = 0;
    // Shifts the pen left 30, or 50 with the temperature pin, and lengthens the base lead from 17
    // to 37 by the same 20 so it still reaches the bar near x = -13.
    sink.moveBy(x + (isSwitchOn() ? -20 : 0) - 30, 0);
    sink.drawPinLabel(labelFor(2), 2, "B", x + (isSwitchOn() ? 20 : 0) + 17,
        PinSide.LEFT, PinKind.NONE);
    sink.movePenTo(x, 30);
    sink.drawPinLabel(labelFor(isNType() ? 1 : 3), isNType() ? 1 : 3, isNType() ? "C" : "E",
        terminalSpacing, PinSide.TOP, PinKind.NONE);
    sink.movePenTo(x, 30 - terminalSpacing);
    sink.lineBy(x - 13, -baseOffset);
    sink.movePenTo(x, -30);
    sink.drawPinLabel(labelFor(isNType() ? 3 : 1), isNType() ? 3 : 1, isNType() ? "E" : "C",
        terminalSpacing, PinSide.BOTTOM, PinKind.NONE);
    sink.movePenTo(x, -30 + terminalSpacing);
    sink.lineBy(x - 13, baseOffset);
    // Base bar 3.75 wide spanning y from -10 to 10; both diagonals end on it at y = ±5.
    sink.drawFilledRect(x - 14.875f, 10, x - 11.125f, -10, Opacity.OPAQUE);
    // arrow head on the emitter line
    float armX;
    float armY;
    double armAngle = Math.toRadians(10);
    float midPoint;
    // N-type puts the arrowhead tip near x = -0.33 with its arms angled back toward the bar;
    // P-type puts the tip on the bar's right edge at x = -11.125 with the arms pointing away, each
    // arm 8 long at 10° and 60°.
    if (isNType()) {
      midPoint = PaintUtil.interpolate(baseOffset, 0.333f, 13, -baseOffset - 5);
      double endAngle = Math.toRadians(60);
      float radius = 8;
      armX = x - 0.33300018f - radius * (float)Math.cos(armAngle);
      armY = midPoint + radius * (float)Math.sin(armAngle);
      float arm2X = x - 0.33300018f - radius * (float)Math.cos(endAngle);
      float arm2Y = midPoint + radius * (float)Math.sin(endAngle);
      sink.fillTriangle(armX, armY, x - 0.33300018f, midPoint, arm2X, arm2Y);
    } else {
      midPoint = PaintUtil.interpolate(baseOffset, 30 / 16f, 13, 5);
      double endAngle = Math.toRadians(60);
      float radius = 8;
      armX = x - 11.125f + radius * (float)Math.cos(armAngle);
      armY = midPoint + radius * (float)Math.sin(armAngle);
      float arm2X = x - 11.125f + radius * (float)Math.cos(endAngle);
      float arm2Y = midPoint + radius * (float)Math.sin(endAngle);
      sink.fillTriangle(armX, armY, x - 11.125f, midPoint, arm2X, arm2Y);
    }
    if (((circuit.element.BipolarTransistor)elementData).hasSubstratePin.enabled) {
      sink.movePenTo(x, 5);
      sink.lineBy(x, -10);
      sink.movePenTo(x + 20, 0);
      sink.drawPinLabel(labelFor(4), 4, "S", 20, PinSide.RIGHT, PinKind.NONE);
    }
    if (isSwitchOn()) {
      sink.movePenTo(x - 13, 0);
      sink.lineBy(x - 17, isNType() ? -emitterOffset : emitterOffset);
      // The pin 5 lead is 30 − 11.90 ≈ 18.10 long, so from y = ∓30 it ends at ∓11.90, exactly
      // where the diagonal from the bar finishes.
      sink.movePenTo(x - 30, isNType() ? -30 : 30);
      sink.drawPinLabel(labelFor(5), 5, "T", 30 - emitterOffset,
          isNType() ? PinSide.BOTTOM : PinSide.TOP, PinKind.NONE);
    }

    float textHeight = 4 + 2 / 3f;
    // With the substrate pin shown, the text starts 20 further right to clear its lead; both
    // branches set the layer before drawing the property value.
    if (((circuit.element.BipolarTransistor)elementData).hasSubstratePin.enabled) {
      sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
      sink.drawText(getLabel(), 20 + textHeight, textHeight);
      sink.setLayer(getLayer());
      sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
      sink.drawPropertyValue(getOutputPin(), elementData, 20 + textHeight, -textHeight);
    } else {
      sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
      sink.drawText(getLabel(), textHeight, textHeight);
      sink.setLayer(getLayer());
      sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
      sink.drawPropertyValue(getOutputPin(), elementData, textHeight, -textHeight);
    }
  }
}
