/*
 * Adapter for the part picker grid. createView makes a PartIconView for each cell and keeps the
 * latest one. bindView draws a part's label twice, in white on the normal icon and in yellow on
 * the selected icon. onItemSelected turns the chosen index into the part that the circuit view
 * will add, and a ThreeWayBus prototype opens a popup of extra elements instead. createView and
 * bindView both require the simulator service to be ready.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.circuit.parts.ElementInterface;
import app.circuit.parts.ThreeWayBus;
import app.circuit.view.SingleChoiceAdapter;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class PartPickerAdapter extends SingleChoiceAdapter {
  public final FullscreenActivity activity;
  public FullscreenActivity.PartIconView view;

  @Override
  public void bindView(View v, Object o) {
    FullscreenActivity.PartIconView ccv = (FullscreenActivity.PartIconView) v;
    ElementInterface part = (ElementInterface) o;
    TextUtil.check(SimulatorService.instance.isReady());
    ccv.selectedBitmap.eraseColor(Color.argb(0, 0, 0, 0));
    ccv.iconBitmap.eraseColor(Color.argb(0, 0, 0, 0));
    // With a cellSize of 160 the scale is 160 / 40 / 4 = 1.0, and with 320 it is 2.0.
    float scale = ((float) ccv.cellSize) / 40.0f / 4.0f;
    Paint paint = new Paint();
    paint.setStrokeWidth(8.0f);
    paint.setTextSize(48.0f);
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setAntiAlias(true);
    Canvas canvas;
    // Special parts are drawn on a plain Canvas over the bitmap; all other parts use the view's
    // PreviewCanvas.
    if (part.isSpecial()) {
      canvas = new Canvas(ccv.iconBitmap);
    } else {
      canvas = ccv.new PreviewCanvas(ccv.iconBitmap);
    }
    canvas.scale(scale, scale);
    paint.setColor(Color.WHITE);
    // Padding is converted into the part's drawing units and 20 is added, so a padding of 8 with a
    // cellSize of 160 gives 8 * 40 / 160 + 20 = 22.
    float center = ((float) ccv.padding) * 40.0f / ((float) ccv.cellSize) + 20.0f;
    part.translate(center, center);
    part.drawLabel(canvas, paint);
    if (part.isSpecial()) {
      canvas = new Canvas(ccv.selectedBitmap);
    } else {
      canvas = ccv.new PreviewCanvas(ccv.selectedBitmap);
    }
    canvas.scale(scale, scale);
    paint.setColor(Color.YELLOW);
    center = ((float) ccv.padding) * 40.0f / ((float) ccv.cellSize) + 20.0f;
    part.translate(center, center);
    paint.setStrokeWidth(8.0f);
    part.drawLabel(canvas, paint);
    // Resets the translation after both drawings so the part does not keep the drawing offset.
    part.translate(0.0f, 0.0f);
  }

  @Override
  public View createView() {
    TextUtil.check(SimulatorService.instance.isReady());
    // The latest view is the anchor for the bus popup that onItemSelected shows.
    view = new FullscreenActivity.PartIconView(activity);
    return view;
  }

  @Override
  public void onItemSelected(int index) {
    // Index -1 means nothing is chosen, and it clears the part waiting to be added.
    if (index == -1) {
      activity.circuitView.setPartToAdd(null);
    } else if (activity.simulatorService.elementPrototypes[index] instanceof ThreeWayBus) {
      PopupMenu p = new PopupMenu(activity, view);
      for (ElementInterface elt : activity.simulatorService.extraElements) {
        MenuItem item = p.getMenu().add(elt.getComponentName());
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Each click adds a new clone placed at the origin, so the element listed in the menu
            // is not itself handed to the circuit view.
            ElementInterface el = (ElementInterface) elt.clone();
            el.translate(0, 0);
            el.setPosition(new PointF(0, 0));
            activity.circuitView.setPartToAdd(el);
            return false;
          }
        });
      }
      p.show();
    } else {
      // The circuit view gets its own clone rather than the prototype stored in the array.
      ElementInterface el = (ElementInterface) activity.simulatorService.elementPrototypes[index].clone();
      activity.circuitView.setPartToAdd(el);
    }
  }

  public PartPickerAdapter(FullscreenActivity activity, Context context, ElementInterface[] data) {
    super(context, data);
    this.activity = activity;
  }
}
