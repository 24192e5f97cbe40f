/*
 * LED part. On each redraw check it samples the stage current into lightLevel. draw and
 * paintDecorations divide that level by the on-current and turn it into a colour from the
 * element's wavelength. brightnessToColor approximates the wavelength's colour in sRGB, then
 * either puts the brightness into alpha for the glow or blends toward an ambient grey that depends
 * on the colour scheme.
 */
package app.circuit.parts;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.circuit.view.CircuitView;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;

import circuit.element.ActiveElementBase;
import circuit.element.LegendComponent;
import circuit.element.OpticalElement;
import circuit.element.ScopeElement;
import circuit.element2.Stage;

import com.taldavan.circuitsafari.FullscreenActivity;

public class Led extends AbstractTwoTerminal implements ActivityIntResolver {
  /**
   * Makes the body an equilateral triangle of side 18: the width is 9 / tan(30°) ≈ 15.59 and the
   * half-height is 9.
   */
  public static final float bodyWidth = 9.0F / (float) Math.tan(0.5235987755982988);
  /**
   * Lead length from each pin at ±30 to the body: (60 - 15.59) / 2 ≈ 22.21.
   */
  public static final float labelOffset3 = (60.0F - bodyWidth) / 2.0F;

  /**
   * Starting points of the two emission arrows. The anode arrow is at about (2.87, 17), and the
   * cathode arrow is 7 units to its right at about (9.87, 17).
   */
  public static final PointF anodePoint = new PointF(-bodyWidth / 2.0F + 4.6666665F + 4.0F + 2.0F, 17.0F);
  public static final PointF cathodePoint = new PointF(anodePoint.x + 7.0F, anodePoint.y);

  public Led() {
    super(new LegendComponent());
    setModel(new Stage());
  }

  /**
   * Last sampled current, written by needsRedraw and read by draw and paintDecorations; it is zero
   * until the first check.
   */
  public double lightLevel;

  @Override
  public boolean needsRedraw() {
    OpticalElement elm = (OpticalElement) elementData;
    Stage stage = (Stage) elm.circuit;
    // With persistence on, this uses the stage's stored current; otherwise the current is computed
    // now.
    lightLevel = elm.persistence.enabled ? stage.current : stage.computeCurrent();
    // Always marks dirty, so the colour is repainted after every sample, even when the geometry is
    // unchanged.
    dirty = true;
    return super.needsRedraw();
  }

  @Override
  public void paintDecorations(ComponentCanvas canvas2) {
    OpticalElement opticalElement = (OpticalElement) elementData;
    // Non-emissive colour: blended toward the ambient grey instead of carrying the brightness in
    // alpha.
    int color = brightnessToColor(opticalElement.wavelength.numericValue, lightLevel / opticalElement.onCurrent.numericValue,
        false);
    Paint strokePaint2 = canvas2.getStrokePaint();
    strokePaint2.setColor(color);
    canvas2.fillPaint = strokePaint2;
    canvas2.beginPaint();
    canvas2.drawCircleShape(0, 0, 15, false);

    Paint.Align alignCenter = Paint.Align.CENTER;
    VerticalAlign verticalAlign1 = VerticalAlign.TOP;
    canvas2.textAlign = alignCenter;
    canvas2.verticalAlign = verticalAlign1;
    canvas2.drawText(((LegendComponent) elementData).legendValue.text, 0,
        -59 / 3f);
  }

  @Override
  public boolean isEmissive() {
    return true;
  }

  /**
   * Applies the sRGB transfer function, clamps to 0..1 and scales to 0..255. For example, 0.5
   * becomes 0.735, which encodes to 188.
   */
  public static int gammaEncode(float value) {
    double gamma = 1 / 2.4;
    value = value < 0.0031308f // sRGB transfer function
        ? value * 12.92f
        : ((float) Math.pow(value, gamma) * 1.055f) - 0.055f;

    if (value < 0) value = 0;
    else if (value > 1) value = 1;

    return Math.round(value * 255f);
  }

  /**
   * Inverse of gammaEncode, without clamping: 188 becomes 0.737, which decodes to about 0.503
   * linear. Inputs 0 to 10 fall below 0.04045 and use the linear segment.
   */
  public static float gammaDecode(int value) {
    double gamma = 2.4;
    float level = value / 255f;

    return level < 0.04045f
        ? level / 12.92f
        : (float) Math.pow((level + 0.055) / 1.055, gamma);
  }

  /**
   * Turns a wavelength in metres and a brightness ratio into an ARGB colour. Ratios outside 0..1
   * are clamped, so a current at twice the on-current gives full brightness.
   */
  public static int brightnessToColor(double emissionCoefficient, double brightness0, boolean isEmissive) {
    if (brightness0 > 1) {
      brightness0 = 1;
    } else if (brightness0 < 0) {
      brightness0 = 0;
    }
    // Ambient grey level is 0x40 unless the scheme ordinal is 1, which selects 0xe0. A missing
    // activity, view or scheme keeps 0x40, and ordinals other than 0 or 1 throw AssertionError.
    int colorAmbient = 0x40;
    FullscreenActivity activity = FullscreenActivity.instance;
    if (activity != null) {
      CircuitView view = activity.circuitView;
      if (view != null && view.getColorScheme() != null) {
        int ordinal = FullscreenActivity.instance.circuitView.getColorScheme().ordinal();
        if (ordinal != 0) {
          if (ordinal != 1) {
            throw new AssertionError();
          }
          colorAmbient = 0xe0;
        }
      }
    }
    int ambient = colorAmbient;
    // Converts metres to nanometres; for example, 6.5e-7 gives 650.
    float wavelength = ((float) emissionCoefficient / 1e-9f);
    // piecewise Gaussian fit of the colour matching functions
    float t1 = (wavelength - 442.0f) * (wavelength < 442.0f ? 0.0624f : 0.0374f);
    float t2 = (wavelength - 599.8f) * (wavelength < 599.8f ? 0.0264f : 0.0323f);
    float t3 = (wavelength - 501.1f) * (wavelength < 501.1f ? 0.0490f : 0.0382f);

    float t4 = (wavelength - 568.8f) * (wavelength < 568.8f ? 0.0213f : 0.0247f);
    float t5 = (wavelength - 530.9f) * (wavelength < 530.9f ? 0.0613f : 0.0322f);

    float t6 = (wavelength - 437.0f) * (wavelength < 437.0f ? 0.0845f : 0.0278f);
    float t7 = (wavelength - 459.0f) * (wavelength < 459.0f ? 0.0385f : 0.0725f);

    // Each t is the distance from a peak, scaled by one width below the peak and another above it,
    // which gives asymmetric lobes. X sums two positive lobes and one negative lobe; Y and Z each
    // sum two lobes.
    float x = 0
        + 0.362f * (float) Math.exp(-0.5f * t1 * t1)
        + 1.056f * (float) Math.exp(-0.5f * t2 * t2)
        - 0.065f * (float) Math.exp(-0.5f * t3 * t3);

    float y = 0
        + 0.821f * (float) Math.exp(-0.5f * t4 * t4)
        + 0.286f * (float) Math.exp(-0.5f * t5 * t5);

    float z = 0
        + 1.217f * (float) Math.exp(-0.5f * t6 * t6)
        + 0.681f * (float) Math.exp(-0.5f * t7 * t7);

    // XYZ to linear sRGB
    float r = +3.2406f * x - 1.5372f * y - 0.4986f * z;
    float g = -0.9689f * x + 1.8758f * y + 0.0415f * z;
    float b = +0.0557f * x - 0.2040f * y + 1.0570f * z;

    float rgbMin = Math.min(r, Math.min(g, b));
    // Lifting every channel by the most negative one brings out-of-gamut colours back to
    // displayable values; for example, (0.9, -0.1, 0.2) becomes (1.0, 0, 0.3).
    if (rgbMin < 0) {
      // add white
      r -= rgbMin;
      g -= rgbMin;
      b -= rgbMin;
    }

    float rgb = Math.max(r, Math.max(g, b));
    // Scales so the largest channel is at most 1 while keeping the ratios: (2, 1, 0) becomes (1,
    // 0.5, 0), and (1.0, 0, 0.3) is unchanged.
    if (rgb > 1) {
      r /= rgb;
      g /= rgb;
      b /= rgb;
    }

    float rgbMax = Math.max(r, Math.max(g, b));
    int color;
    if (isEmissive) {
      // Emissive: the hue is normalised so its largest channel is 1, and alpha is gammaEncode of
      // half the brightness times rgbMax, so full brightness gives 188. A zero hue gives a fully
      // transparent colour.
      if (rgbMax == 0) {
        color = 0;
      } else {
        float brightness = (float) brightness0 / 2;
        float z2 = brightness * rgbMax;
        color = Color.argb(gammaEncode(z2),
            gammaEncode(r / rgbMax), gammaEncode(g / rgbMax), gammaEncode(b / rgbMax));
      }
    } else {
      // Non-emissive: first fills each channel up by the remainder to 1 in ambient grey, then
      // mixes linearly with that grey by brightness. Brightness 0 therefore gives the plain
      // ambient grey, roughly 0x40 again after decoding and encoding.
      float white = (1 - rgbMax) * gammaDecode(ambient);
      r += white;
      g += white;
      b += white;
      float brightness = (float) brightness0;

      r = (brightness) * r + (1 - brightness) * (gammaDecode(ambient));

      g = (brightness) * g + (1 - brightness) * (gammaDecode(ambient));

      b = (brightness) * b + (1 - brightness) * (gammaDecode(ambient));

      color = Color.argb(0xff,
          gammaEncode(r), gammaEncode(g), gammaEncode(b));
    }

    // Opaque black is returned as 0, a fully transparent colour.
    if (color == 0xff000000) {
      color = 0;
    }
    return color;
  }

  @Override
  public void draw(GraphicsSink g) {
    g.moveBy(-30, 0);
    // Pin 1, named A, is on the left, and pin 2, named K, is at x = 30; each has a lead of
    // labelOffset3.
    g.drawPinLabel(labelFor(1), 1, "A", labelOffset3, PinSide.LEFT, PinKind.NONE);
    g.movePenTo(30, 0);
    g.drawPinLabel(labelFor(2), 2, "K", labelOffset3, PinSide.RIGHT, PinKind.NONE);

    float bodyWidth = Led.bodyWidth;
    float bfr = bodyWidth / 2;
    // Cathode bar at the triangle's apex, 18 units tall.
    g.movePenTo(bfr, -9);
    g.lineBy(0, 18);
    // Each arrow shaft is a 4-unit diagonal stroke starting 2 units from its head; the heads are
    // filled as small triangles below.
    g.movePenTo(anodePoint.x - 2, anodePoint.y - 2);
    g.lineBy(-4, -4);
    g.movePenTo(cathodePoint.x - 2, cathodePoint.y - 2);
    g.lineBy(-4, -4);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    g.drawText(getLabel(), 0, -18.333332F);
    g.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    g.drawPropertyValue(elementData.valueProperty(), elementData, 0, anodePoint.y + 14 / 3f);
    float bwr = -bodyWidth / 2;
    g.fillTriangle(bwr, -9, bwr, 9, bfr, 0);
    g.fillTriangle(anodePoint.x, anodePoint.y, anodePoint.x - 4, anodePoint.y, anodePoint.x, anodePoint.y - 4);

    g.fillTriangle(cathodePoint.x, cathodePoint.y, cathodePoint.x - 4, cathodePoint.y, cathodePoint.x, cathodePoint.y - 4);

    // The glow disc goes on the simulation layer and uses the emissive colour, so its alpha
    // carries the brightness.
    g.setLayer(PcbLayer.SIMULATION_LAYER);
    OpticalElement opticalElement = (OpticalElement) elementData;
    int color = brightnessToColor(opticalElement.wavelength.numericValue, lightLevel / opticalElement.onCurrent.numericValue,
        true);
    Paint strokePaint = g.getStrokePaint();
    strokePaint.setColor(color);
    g.setFillPaint(strokePaint);
    g.drawDisc(0, 0, 15);
  }

  @Override
  public RectF getFrontPanelBounds() {
    // Matches the radius-15 glow disc.
    return new RectF(-15, 15, 15, -15);
  }

  @Override
  public RectF getBoundingBox() {
    return new RectF(-20, -9, 20, 9);
  }

  @Override
  public String getComponentName() {
    return "Led";
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Light-emitting_diode";
  }

  @Override
  public int resolve(FullscreenActivity context2) {
    // Same rule as ColoredComponent.resolve, but the channel is read from the LegendComponent.
    if (!(this instanceof Measurable) && ((LegendComponent) elementData).channelNumber == 0) {
      CircuitView view = context2.circuitView;
      int ordinal = (view != null && view.getColorScheme() != null
          ? context2.circuitView.getColorScheme() : CircuitView.ColorScheme.NIGHT).ordinal();
      if (ordinal != 0) {
        if (ordinal != 1) {
          throw new AssertionError();
        }
        return 0xFF000000;
      }
      return 0xFFFFFFFF;
    }
    return ((ScopeElement) elementData).getTraceColor(context2);
  }
}
