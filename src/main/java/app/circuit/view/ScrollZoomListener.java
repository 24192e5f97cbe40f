/*
 * Turns mouse-wheel scrolling over a view into zooming. The pointer position is mapped through the
 * view's scale and translation into parent coordinates, and the PanZoomListener zooms around that
 * point.
 */
package app.circuit.view;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import app.util.PaintUtil;

public class ScrollZoomListener implements View.OnGenericMotionListener {

    public PanZoomListener zoomController;

    public ScrollZoomListener(PanZoomListener zoomController) {
        this.zoomController = zoomController;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {

        // Only events from pointer sources
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            // Map pointer coordinates to the view
            float rawEventX = event.getX();
            float sx = v.getScaleX();
            float translatedX = rawEventX * sx;
            float scaleTranslationX1 = v.getTranslationX() + translatedX; // Add the panning offset

            float scaleTranslationX = PaintUtil.toParentCoordinate(1-v.getScaleX(), v.getWidth(), 2, scaleTranslationX1);

            float rawEventY = event.getY();
            float sy = v.getScaleY();
            float translatedY = rawEventY * sy;
            float scaleTranslationY1 = v.getTranslationY() + translatedY; // Add the panning offset
            float scaleTranslationY = PaintUtil.toParentCoordinate(1-v.getScaleY(), v.getHeight(), 2,scaleTranslationY1);

            // This could be called when we use a mouse scroll wheel
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                // The factor is exponential in the wheel value. One notch up gives e^0.1 ≈ 1.105
                // and one notch down gives ≈ 0.905, so equal notches in both directions return to
                // the starting scale.
                final float scaleDiff = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                // The controller's starting pan, focus and scale are set from the view's current
                // state before zoomAround runs.
                zoomController.panStartX = v.getTranslationX();
                zoomController.panStartY = v.getTranslationY();

                zoomController.zoomFocusX = scaleTranslationX;
                zoomController.zoomFocusY = scaleTranslationY;
                zoomController.startScale = v.getScaleX();

                zoomController.zoomAround(scaleTranslationX, scaleTranslationY,
                                          (float) Math.exp(scaleDiff / 10));
                return true;
            }
        }
        // Non-pointer sources and pointer events other than scrolls are left unhandled for other
        // listeners.
        return false;
    }

}
