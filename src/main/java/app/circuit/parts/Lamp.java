/*
 * Incandescent lamp symbol whose fill tracks the simulated filament heat. needsRedraw samples the
 * heat of the automaton Lamp model into the brightness field. draw and paintDecorations both turn
 * brightness into a warm color scaled by it, on the schematic and on the front panel. Brightness
 * changes only in needsRedraw, so a paint shows the value from its last call.
 */
package app.circuit.parts;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import circuit.element.BulbElement;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;

/**
 * Thermal lamp
 */
public class Lamp extends ColoredComponent {
    /**
     * Cached brightness from 0 to 1; it starts at 0, so the lamp stays dark until heat first
     * exceeds 0.001.
     */
    public double brightness;

    public Lamp() {
        super(new BulbElement());
        setModel(new app.automaton.Lamp());
    }

    @Override
    public boolean isEmissive() {
        return true;
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Incandescent_light_bulb";
    }

    @Override
    public boolean needsRedraw() {
        // Heat is clamped to [0, 1]; a NaN heat passes through Math.min and Math.max unchanged,
        // which the NaN checks below rely on.
        double lampBrightness = Math.max(0, Math.min(1, ((app.automaton.Lamp) elementData.circuit).heat));
        if (Double.isNaN(brightness)) {
            if (!Double.isNaN(lampBrightness)) {
                brightness = lampBrightness;
            }
        } else {
            // Near zero a relative test would divide by almost nothing, so a dark lamp updates
            // only once heat passes 0.001.
            if (brightness <= 0.001) {
                if (lampBrightness > 0.001) {
                    brightness = lampBrightness;
                }
            } else if (Math.abs((lampBrightness - brightness) / brightness) > 0.01) {
                // Otherwise only a relative change above 1% is taken: from 0.5, a new 0.504 (0.8%)
                // is ignored while 0.51 (2%) is stored; a drop to 0 is a 100% change and is
                // stored.
                brightness = lampBrightness;
            }
        }

        // dirty is set on every call, whether or not brightness changed, before the base decides.
        dirty = true;
        return super.needsRedraw();
    }

    @Override
    public RectF getFrontPanelBounds() {
        BulbElement bulbElement = (BulbElement) elementData;
        return new RectF(-bulbElement.width / 2, bulbElement.height / 2, bulbElement.width / 2, -bulbElement.height / 2);
    }

    @Override
    public void paintDecorations(ComponentCanvas canvas) {
        Paint innerPaint = canvas.getStrokePaint();
        // Alpha and all three channels scale with brightness: 0.5 gives argb(127, 119, 117, 108),
        // and 0 gives a fully transparent fill.
        innerPaint.setColor(Color.argb((int) Math.floor(0xff * brightness),
                (int) Math.floor(0xef * brightness),
                (int) Math.floor(0xeb * brightness),
                (int) Math.floor(0xd8 * brightness)));
        canvas.fillPaint = innerPaint;
        canvas.beginPaint();
        BulbElement bulbElement = (BulbElement) elementData;
        float left = -bulbElement.width / 2;
        float top = -bulbElement.height / 2;
        float right = bulbElement.width / 2;
        float bottom = bulbElement.height / 2;
        canvas.drawFilledRect(left, top, right, bottom, Opacity.OPAQUE);
        canvas.drawRect(left, top, right, bottom);
        canvas.textAlign = Paint.Align.CENTER;
        canvas.verticalAlign = VerticalAlign.TOP;
        float nameOffset = -14.0f / 3;
        // The legend's display text is centered on x 0, top-aligned, 14/3 beyond the top edge.
        canvas.drawText(((BulbElement) elementData).legend.displayText, 0, top + nameOffset);
    }

    @Override
    public void draw(GraphicsSink sink) {
        // Converts the sink's paint size to layout units (size / 4 / 0.5, i.e. half), so the value
        // line sits one text height past the label at 74/3.
        float fontSize = sink.getTextPaint().getTextSize() / 4 / 0.5f;

        sink.movePenTo(-30, -10);
        sink.drawLabel(1, "", 25, PinSide.LEFT, PinKind.NONE);
        sink.movePenTo(30, -10);
        sink.drawLabel(2, "", 25, PinSide.RIGHT, PinKind.NONE);
        sink.drawArc(-15, 10, 5, -10, -90, 150);
        sink.drawArc(-5, 10, 15, -10, 120, 150);
        sink.drawArcSegment(0, 0, 15);
        sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        sink.drawText(getLabel(), 0, 74.0f / 3);
        sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        sink.drawPropertyValue(elementData.valueProperty(), elementData, 0, fontSize + 74.0f / 3);
        // The glow disc goes on the simulation layer, separate from the symbol strokes.
        sink.setLayer(PcbLayer.SIMULATION_LAYER);
        // The color matches the front panel, but alpha tops out at 0xc0 (192), so even full
        // brightness leaves the disc partly translucent.
        int color = Color.argb((int) Math.floor(0xc0 * brightness),
                (int) Math.floor(0xef * brightness),
                (int) Math.floor(0xeb * brightness),
                (int) Math.floor(0xd8 * brightness));
        Paint innerPaint = sink.getStrokePaint();
        innerPaint.setColor(color);
        sink.setFillPaint(innerPaint);
        sink.drawDisc(0, 0, 15);
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -20, 20, 20);
    }

    @Override
    public String getComponentName() {
        return "Lamp";
    }
}
