/*
 * Reloads the symbol picker's footprint and adjusts zoom and translation across the reload.
 * viewStore.rotation is read before and after the reload. The zoom is multiplied by old/new, the
 * translations by new/old, and the canvas is redrawn.
 */
package app.tasks;

import com.taldavan.circuitsafari.SymbolPickerActivity;

import app.circuit.view.TransformState;

public final class RescaleSymbolsTask implements Runnable {
    public final SymbolPickerActivity.ZoomChangeListener task;

    public RescaleSymbolsTask(SymbolPickerActivity.ZoomChangeListener listener) {
        this.task = listener;
    }

    public final void run() {
        SymbolPickerActivity.ZoomChangeListener listener = this.task;
        float f = listener.activity.viewStore.rotation;
        SymbolPickerActivity.loadFootprint(listener.activity);
        SymbolPickerActivity symbolPickerActivity = listener.activity;
        symbolPickerActivity.setZoom((symbolPickerActivity.getScale() * f) / listener.activity.viewStore.rotation);
        SymbolPickerActivity symbolPickerActivity2 = listener.activity;
        TransformState transform = symbolPickerActivity2.viewStore;
        float f2 = transform.rotation;
        // Example: if the value changes from 2 to 4, the zoom halves and translationX 10 becomes
        // 20.
        transform.translationX = (transform.translationX * f2) / f;
        transform.translationY = (transform.translationY * f2) / f;
        symbolPickerActivity2.canvasView.invalidate();
    }
}
