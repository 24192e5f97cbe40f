/*
 * A PanZoomListener whose scale is not kept in the object. Each get and set goes to the shared
 * settings instance, so every holder of that instance sees the same vertical zoom. The view
 * argument is passed unchanged to the base class.
 */
package app.circuit.view;

import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

/**
 * Keeps vertical zoom in SimulatorService.instance.settings.yZoom; translation uses inherited
 * behaviour.
 */
public class VerticalAxisController extends PanZoomListener {

    public VerticalAxisController(FullscreenActivity activity, View view){
        super(activity, view);
    }
    @Override
    public float getScale() {
        return SimulatorService.instance.settings.yZoom;
    }

    @Override
    public void setScale(float newScale) {
        SimulatorService.instance.settings.yZoom = newScale;
    }
}
