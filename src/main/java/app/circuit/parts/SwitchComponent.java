/*
 * Base for switch symbols built on a PoleCountModel; it paints a front-panel bitmap chosen by
 * isClosed, with the element's legend text below it.
 */
package app.circuit.parts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.VerticalAlign;
import circuit.element.PoleCountModel;
import circuit.element.SwitchElement;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SimulatorService;

public abstract class SwitchComponent extends AbstractSwitch {
  @Override
  public RectF getFrontPanelBounds() {
    return new RectF(-20, 30, 20, -30);
  }

  public SwitchComponent() {
    super(new PoleCountModel());
  }

  @Override
  public void paintDecorations(ComponentCanvas canvas) {
    // Decodes the bitmap from the resources of SimulatorService.instance on every call, so that
    // instance must be set before decorations are painted.
    Bitmap bitmap = BitmapFactory.decodeResource(SimulatorService.instance.getResources(),
        isClosed() ? R.drawable.switch_on : R.drawable.switch_off);
    canvas.drawBitmap(bitmap);
    canvas.textAlign = Paint.Align.CENTER;
    canvas.verticalAlign = VerticalAlign.TOP;
    // Dividing the pixel height by display density: a 120 px bitmap at density 2 gives 60, so the
    // legend sits at -30 - 4.67.
    canvas.drawBaselineText(((SwitchElement)elementData).legend.displayText,  0,
        -bitmap.getHeight() / 2.0f / FullscreenActivity.display.density - (4 + 2 / 3f));
  }
}
