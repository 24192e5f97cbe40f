/*
 * Maps the inherited pan and zoom handling of PanZoomListener onto the shared scope settings
 * rather than onto a view property. The scale getter and setter use zoomFactor, and the
 * translation getters and setters use xOrigin and yOrigin. Each translation setter stores the
 * value and then puts the scope view's own translation back to 0.
 */
package app.circuit.view;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class HorizontalAxisController extends PanZoomListener {
    public KnobModes oscilloscope;

    public HorizontalAxisController(FullscreenActivity activity, KnobModes oscilloscope){
        // The base class gets the scope view of the oscilloscope's activity, not a view taken from
        // the activity argument.
        super(activity, oscilloscope.getActivity().scopeView);
        this.oscilloscope=oscilloscope;
    }

    @Override
    public float getScale() {
        return SimulatorService.instance.settings.zoomFactor;
    }

    @Override
    public void setScale(float newScale) {
        SimulatorService.instance.settings.zoomFactor = newScale;
    }

    @Override
    public boolean isZoomEnabled() {
        return true;
    }

    @Override
    public void setTranslationX(float newTransX) {
        SimulatorService.instance.settings.xOrigin = newTransX;

        // After this reset the pan exists only as xOrigin; the view itself keeps its layout
        // position.
        oscilloscope.getActivity().scopeView.setTranslationX(0);
    }

    @Override
    public void setTranslationY(float newTransY) {
        SimulatorService.instance.settings.yOrigin = newTransY;
        oscilloscope.getActivity().scopeView.setTranslationY(0);
    }

    @Override
    public float getTranslationX() {
        return SimulatorService.instance.settings.xOrigin;
    }

    @Override
    public float getTranslationY() {
        return SimulatorService.instance.settings.yOrigin;
    }
}
