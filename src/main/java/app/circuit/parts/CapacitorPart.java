/*
 * Draws a capacitor symbol in one of four variants and names it, all chosen by the capacitorType
 * stored on the CapacitorModel that the constructor builds. getTypeName, getDisplayName and draw
 * each switch on that type and throw AssertionError on any constant they do not list. draw lays
 * down the leads and left plate first, then the variant's right plate and markings, then the label
 * and value, pushed outward when a plus sign is drawn. The static geometry constants are shared by
 * every instance, and because plateOffset is a mutable static, changing it changes every preset
 * capacitor.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.circuit.element2.InductorNetwork;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.CapacitorModel;

/**
 * Component representing a capacitor.
 */
public class CapacitorPart extends ColoredComponent {
  // Slope of the line drawn across preset and variable capacitors.
  public static final double TILT_ANGLE = Math.atan(0.6f);

  // Tip of the arrowhead drawn across a variable capacitor.
  public static final PointF PLATE_CENTER = new PointF(
      12.5f + 3f * (float) Math.cos(TILT_ANGLE),
      7.5f + 3f * (float) Math.sin(TILT_ANGLE));

  // Half-length of the bar drawn at the end of a preset capacitor's line.
  public static float plateOffset = 3;

  /** Capacitor variants, each drawn and named differently. */
  public enum CapacitorType {
    /**
     * Adding a constant here needs a matching case in all three switches below, or that method
     * throws AssertionError.
     */
    STANDARD,
    POLARIZED,
    PRESET,
    VARIABLE,
  }

  // Sweep angle of the curved plate of a polarized capacitor.
  public static final float ARC_ANGLE = (float) (2 * 180 / Math.PI * Math.asin(4.5f / 10));

  /** Constructs a capacitor with the specified capacitance. */
  public CapacitorPart(double capacitance) {
    // createModel is static because it runs before super returns, when no instance method may be
    // called; only the capacitance comes from the caller, and series resistance is always zero.
    super(new InductorNetwork(createModel(capacitance)));
  }

  /** Creates a new Capacitor model having the specified capacitance. */
  private static CapacitorModel createModel(double capacitance) {
    CapacitorModel model = new CapacitorModel();
    model.setCapacitance(capacitance);
    model.setSeriesResistance(0f);
    return model;
  }

  @Override
  public String getComponentName() {
    return "Capacitor";
  }

  @Override
  public String getTypeName() {
    switch (((CapacitorModel) elementData).capacitorType) {
      case STANDARD:
        return "Cap";
      case POLARIZED:
        return "PolCap";
      case PRESET:
        return "PresetCap";
      case VARIABLE:
        return "VarCap";
      default:
        throw new AssertionError();
    }
  }

  @Override
  public String getDisplayName() {
    StringBuilder result = new StringBuilder("Capacitor");

    // Append the capacitor type, then the value.
    switch (((CapacitorModel) elementData).capacitorType) {
      case STANDARD:
        result.append(", ");
        break;
      case POLARIZED:
        result.append(", Polarized, ");
        break;
      case PRESET:
        result.append(", Preset, ");
        break;
      case VARIABLE:
        result.append(", Variable, ");
        break;
      default:
        throw new AssertionError();
    }
    result.append(getValue());

    return result.toString();
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Capacitor";
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20, -9, 20, 9);
  }

  @Override
  public void draw(GraphicsSink sink) {
    // Draw lead wires.
    sink.moveBy(-30, 0);
    sink.drawPinLabel(
        labelFor(1), 1, "", 26f, PinSide.LEFT, PinKind.NONE);
    // The left plate is an 18-unit vertical stroke at x = -4 shared by all variants; the standard,
    // preset and variable cases add a matching stroke at x = 4.
    sink.movePenTo(-4, 0);
    sink.moveBy(0, -9);
    sink.lineBy(0, 18);
    sink.movePenTo(30, 0);
    sink.drawPinLabel(
        labelFor(2), 2, "", 26f, PinSide.RIGHT, PinKind.NONE);

    // Draw plates.
    switch (((CapacitorModel) elementData).capacitorType) {
      case STANDARD:
        sink.movePenTo(4, 9);
        sink.lineBy(0, -18);
        break;
      case POLARIZED:
        // ARC_ANGLE is 2·asin(0.45) in degrees, about 53.5, and the start angle 180 - ARC_ANGLE/2
        // is about 153.3, so the sweep is centred on 180 degrees, the x = 4 side of this oval
        // spanning x = 4 to 44.
        sink.drawArc(4, 20, 44, -20, 180 - ARC_ANGLE / 2, ARC_ANGLE);
        break;
      case PRESET:
        sink.movePenTo(4, 9);
        sink.lineBy(0, -18);
        // The tilted line runs from (-12.5, -7.5) to (12.5, 7.5), a slope of 15/25 = 0.6, matching
        // TILT_ANGLE = atan(0.6), about 31 degrees.
        sink.movePenTo(-12.5f, -7.5f);
        sink.lineBy(25, 15);
        // Turning the line direction by ±90 degrees and scaling by plateOffset gives the ends of a
        // bar across the line's upper end; with plateOffset = 3 the bar is 6 units long, centred
        // on (12.5, 7.5).
        float alphaX = (float) -(plateOffset * Math.cos(TILT_ANGLE - Math.PI / 2));
        float alphaY = (float) -(plateOffset * Math.sin(TILT_ANGLE - Math.PI / 2));
        float betaX = (float) -(plateOffset * Math.cos(TILT_ANGLE + Math.PI / 2));
        float betaY = (float) -(plateOffset * Math.sin(TILT_ANGLE + Math.PI / 2));
        sink.movePenTo(alphaX + 12.5f, alphaY + 7.5f);
        sink.drawLineTo(betaX + 12.5f, betaY + 7.5f);
        break;
      case VARIABLE:
        sink.movePenTo(4, 9);
        sink.lineBy(0, -18);
        sink.movePenTo(-12.5f, -7.5f);
        sink.lineBy(25, 15);
        // Arrowhead sides at 25 degrees either side of the line.
        alphaX = (float) -(6 * Math.cos(TILT_ANGLE - 0.4363323129985824));
        alphaY = (float) -(6 * Math.sin(TILT_ANGLE - 0.4363323129985824));
        betaX = (float) -(6 * Math.cos(TILT_ANGLE + 0.4363323129985824));
        betaY = (float) -(6 * Math.sin(TILT_ANGLE + 0.4363323129985824));
        // The negated cosine and sine point back down the line, so both side points lie 6 units
        // behind PLATE_CENTER, which is 3 units past the line's upper end, and the tip is the
        // apex.
        sink.fillTriangle(PLATE_CENTER.x + alphaX, PLATE_CENTER.y + alphaY,
            PLATE_CENTER.x, PLATE_CENTER.y, PLATE_CENTER.x + betaX, PLATE_CENTER.y + betaY);
        break;
      default:
        throw new AssertionError();
    }

    // Draw the label and value.
    double initialCondition = ((CapacitorModel) elementData).initialCondition.numericValue;
    float valueOffset;
    // With a nonzero initial condition or a polarized type, valueOffset is 4.6666665, moving the
    // label to y = 18.33 and the value to -18.33 instead of ±13.67 so both clear the plus sign.
    if (initialCondition != 0 ||
        ((CapacitorModel) elementData).capacitorType == CapacitorType.POLARIZED) {
      // Draw a plus sign.
      sink.movePenTo(-11.166666f, 4.6666665f);
      sink.lineBy(0, 5);
      sink.moveBy(2.5f, -2.5f);
      sink.lineBy(-5, 0);
      valueOffset = 4.6666665f;
    } else {
      valueOffset = 0;
    }

    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    sink.drawText(getLabel(), 0, 13.666666f + valueOffset);
    sink.setLayer(getLayer());
    sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    sink.drawPropertyValue(elementData.valueProperty(), elementData, 0, -13.666666f - valueOffset);
  }
}
