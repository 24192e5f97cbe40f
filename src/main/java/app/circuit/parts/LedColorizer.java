/*
 * Keeps a fill Paint set to an LED's non-emissive colour, recomputed from the stage current on
 * each call to update.
 */
package app.circuit.parts;

import android.graphics.Paint;

import circuit.element.OpticalElement;
import circuit.element2.Stage;

public class LedColorizer {
  public void update(boolean persistence, Stage stage, OpticalElement elm) {
    // Same current choice as Led.needsRedraw: the stored value when persistence is on.
    lightLevel = persistence ? stage.current : stage.computeCurrent();
    fillPaint.setColor(Led.brightnessToColor(elm.wavelength.numericValue, lightLevel / elm.onCurrent.numericValue, false));
  }

  public Paint fillPaint = new Paint();
  public double lightLevel;

  public LedColorizer() {
    fillPaint.setStyle(Paint.Style.FILL);
  }
}
