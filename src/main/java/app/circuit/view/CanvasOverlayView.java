/*
 * Draws an overlay above the circuit view. When the controller's mode is not zero, onDraw applies
 * the circuit view's scale and translation, outlines any region-selection rectangle in yellow, and
 * then calls drawSimulation to paint every part of the current editor page on the simulation
 * layer. Colours and stroke widths come from the circuit view's paint. The only exception is
 * enabled resolver parts, which get their own colour.
 */
package app.circuit.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.circuit.editor.CircuitEditor;
import app.circuit.parts.ActivityIntResolver;
import app.circuit.parts.ElementInterface;
import app.drawing.layout.PcbLayer;
import circuit.element.Switchable;

import com.taldavan.circuitsafari.FullscreenActivity;

public class CanvasOverlayView extends View {

    public FullscreenActivity activity;

    public CanvasOverlayView(FullscreenActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Each element's shape is refreshed before it is drawn. Selected parts are drawn with the
     * highlight flag set to true. Other parts use the colour resolved from the activity when the
     * element is an ActivityIntResolver whose node is enabled, and the circuit view's paint colour
     * otherwise. The node of any ActivityIntResolver element must be a Switchable, because it is
     * cast without a check.
     */
    public void drawSimulation(Canvas drawCanvas) {
        PcbLayer layer = PcbLayer.SIMULATION_LAYER;

        System.nanoTime();
        CircuitEditor editor = activity.simulatorService.editor;
        for (ElementInterface elm : editor.getPagePartValues()) {
            elm.updateShape();

            if (editor.getSelectedParts().contains(elm)) {

                int color = FullscreenActivity.instance.circuitView.getPaint().getColor();
                float width = FullscreenActivity.instance.circuitView.getPaint().getStrokeWidth();

                elm.drawElement(drawCanvas, layer, color, width, true);
            } else {
                int color;
                float width;
                if ((elm instanceof ActivityIntResolver) &&
                        ((Switchable)elm.getNode()).isEnabled()) {
                    color = ((ActivityIntResolver)elm).resolve(activity);
                } else {
                    color = FullscreenActivity.instance.circuitView.getPaint().getColor();
                }
                width = FullscreenActivity.instance.circuitView.getPaint().getStrokeWidth();

                elm.drawElement(drawCanvas, layer, color, width, false);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (activity.controller.state.getMode() != 0) {
            CircuitView cv = activity.circuitView;
            canvas.save();
            // Scaling before translating means the translation is measured in unscaled units. With
            // scale 2 and translation 10, a point at x 5 lands at 2 × (5 + 10) = 30.
            canvas.scale(cv.getScale(), cv.getScale());
            canvas.translate(cv.getTranslationX(), cv.getTranslationY());

            RectF regionSelectingRectangle = activity.circuitView.getRegionSelectingRectangle();
            if (regionSelectingRectangle != null) {

                Paint paint = new Paint();
                paint.setColor(Color.YELLOW);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(regionSelectingRectangle, paint);
            }
            drawSimulation(canvas);
        }
    }
}
