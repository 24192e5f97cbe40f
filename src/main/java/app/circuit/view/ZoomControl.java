/*
 * Connects pan and zoom gestures to the simulator's shared scope settings. The scale is kept in
 * this object, while the two translations read and write fields of
 * SimulatorService.instance.settings chosen by its paused flag.
 */
package app.circuit.view;

import android.view.View;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class ZoomControl extends PanZoomListener {

    public float scale = 1;

    public ZoomControl(FullscreenActivity activity, View view) {
        super(activity, view);
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public float getTranslationX() {
        // Paused and running states use separate fields for x, offsetY and displayScaleX, so a pan
        // made while paused is not seen after resuming.
        boolean ba = SimulatorService.instance.settings.paused;
        ScopeSettings scopeSettings = SimulatorService.instance.settings;
        return ba ? scopeSettings.offsetY : scopeSettings.displayScaleX;
    }

    @Override
    public void setTranslationX(float value) {
        ScopeSettings scopeSettings;

        if (SimulatorService.instance.settings.paused) {
            scopeSettings = SimulatorService.instance.settings;
            scopeSettings.offsetY = value;
        }else {
            scopeSettings = SimulatorService.instance.settings;
            scopeSettings.displayScaleX = value;
        }
    }

    @Override
    public float getTranslationY() {
        boolean ba = SimulatorService.instance.settings.paused;
        ScopeSettings scopeSettings = SimulatorService.instance.settings;
        return ba ? scopeSettings.yScale : scopeSettings.displayScaleY;
    }

    @Override
    public void setTranslationY(float value) {
        ScopeSettings scopeSettings;

        // The same split applies to y: yScale while paused and displayScaleY while running. Getter
        // and setter choose by the same flag, so a change of paused during a gesture switches
        // fields.
        if (SimulatorService.instance.settings.paused) {
            scopeSettings = SimulatorService.instance.settings;
            scopeSettings.yScale = value;
        }else {
            scopeSettings = SimulatorService.instance.settings;
            scopeSettings.displayScaleY = value;
        }
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }
}
