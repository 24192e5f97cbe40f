/*
 * Draws a ten-bar display lit from a LadderNetwork model, with one LedColorizer per bar.
 * needsRedraw feeds each ladder element into the colorizer of the same index, and then draw and
 * paintDecorations fill each bar with that colorizer's paint. The colorizers are per-instance
 * state, which is why duplicate replaces them.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import circuit.element.BasicComponent;
import circuit.element.OpticalElement;
import circuit.element2.LadderNetwork;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.PcbLayer;
import app.util.PaintUtil;

public class BarDisplaySymbol extends SourceBase {
    public BarDisplaySymbol() {
        super(new BasicComponent());
        setModel(new LadderNetwork());

        for (int i = 0; i < 10; ++i) {
            bars[i] = new LedColorizer();
        }
    }

    @Override
    public ElementInterface duplicate() {
        // The copy gets its own array of fresh colorizers, so it starts with its own bar state and
        // leaves the original's bars alone.
        BarDisplaySymbol result = (BarDisplaySymbol)super.duplicate();
        result.bars = new LedColorizer[10];
        for (int i = 0; i < 10; ++i) {
            result.bars[i] = new LedColorizer();
        }
        return result;
    }

    @Override
    public String getComponentName() {
        return "BarDisplay";
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-40, -100, 40, 100);
    }

    @Override
    public void draw(GraphicsSink canvas) {
        // Row i sits at y -90 + 20i; left pins count down from 10 and right pins count up from 11,
        // so row 0 carries pins 10 and 11 and row 9 carries pins 1 and 20.
        for (int i = 0; i < 10; ++i) {
            canvas.movePenTo(-50, -90 + 20 * i);
            canvas.drawLabel(10 - i, "", 10, PinSide.LEFT, PinKind.NONE);
            canvas.movePenTo(50, -90 + 20 * i);
            canvas.drawLabel(10 + i + 1, "", 10, PinSide.RIGHT, PinKind.NONE);
        }

        // A short diagonal from (-40, 92) to (-32, 100) marks one corner of the 80-by-200 body.
        canvas.movePenTo(-40, 92);
        canvas.lineBy(8, 8);
        canvas.drawRect(-40, 100, 40, -100);

        canvas.setLayer(PcbLayer.SIMULATION_LAYER);
        // Row i is filled from bars[9 - i], so bars[0] sits beside pins 1 and 20 and bars[9]
        // beside pins 10 and 11; each bar spans x -26 to 26 and about 5.33 either side of its row
        // center.
        for (int i = 0; i < 10; ++i) {
            canvas.setFillPaint(bars[10 - i - 1].fillPaint);
            canvas.drawFilledRect(
                    -26, -90 + 20 * i + 16 / 3f, 26, -90 + 20 * i - 16 / 3f,
                    Opacity.OPAQUE);
        }
    }

    @Override
    public void drawLabel(Canvas canvas, Paint paint) {
        Path path = new Path();
        Paint paint2 = new Paint(paint);
        PaintUtil.applyStroke(paint, 4.0f, paint2);
        paint2.setStyle(Paint.Style.STROKE);

        // The icon uses eight strokes spaced 40/7 apart, from y -20 to 20, and the path is then
        // scaled by 4 and mirrored in y.
        float height = 40;
        for (int i = 0; i < 8; ++i) {
            float y = -height / 2 + i * height / 7;
            path.moveTo(-32 / 3f, y);
            path.lineTo(32 / 3f, y);
        }

        float size = 4;
        canvas.save();
        canvas.scale(size, size);
        canvas.translate(position.x, position.y);
        canvas.scale(1, -1);
        canvas.drawPath(path, paint2);
        canvas.restore();
    }

    @Override
    public void paintDecorations(ComponentCanvas canvas) {
        // Uses the same row-to-bar mapping and rectangles as draw.
        for (int i = 0; i < 10; ++i) {
            canvas.fillPaint = bars[10 - i - 1].fillPaint;
            canvas.beginPaint();
            canvas.drawFilledRect(
                    -26, -90 + 20 * i + 16 / 3f, 26, -90 + 20 * i - 16 / 3f,
                    Opacity.OPAQUE);
        }
    }

    @Override
    public boolean needsRedraw() {
        LadderNetwork ladder = (LadderNetwork) elementData.circuit;
        // Each colorizer is updated with the persistence flag and its ladder element before the
        // base class decides whether to redraw.
        boolean persistence = ((OpticalElement)elementData).persistence.enabled;
        for (int i = 0; i < 10; ++i) {
            bars[i].update(persistence, ladder.getElement(i), (OpticalElement)elementData);
        }
        return super.needsRedraw();
    }

    @Override
    public boolean isEmissive() {
        return true;
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public String getWikiUrl() {
        return "https://www.mouser.com/datasheet/2/216/DC10SURKWA-245528.pdf";
    }

    @Override
    public String getDisplayValue() {
        return "BarDisplay datasheet";
    }

    public LedColorizer[] bars = new LedColorizer[10];
}
