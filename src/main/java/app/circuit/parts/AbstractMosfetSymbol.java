/*
 * Draws a MOSFET schematic symbol for a Mosfet element, and subclasses choose the orientation
 * through isFlipped. The element's substrate flag sets both the pin set that getPinNodes reports
 * and whether draw adds a fourth body pin, so the two stay in step. draw lays out every part in
 * fixed local units around the origin, which fillCenter reports as the center.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import circuit.element.Mosfet;
import app.automaton.Element2;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;

public abstract class AbstractMosfetSymbol extends CircuitElement implements Labeled {
    /**
     * Arrowhead offsets: sides of length 8 at a 0.436-rad spread from the channel axis, about 7.25
     * along x and 3.38 across it.
     */
    public static final float ARROW_DX = (float)Math.cos(0.4363323129985824) * 8.0f;
    public static final float ARROW_DY = (float)Math.sin(0.4363323129985824) * 8.0f;

    public AbstractMosfetSymbol(Mosfet element) {
        super(element);
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -20, 10, 20);
    }

    public abstract boolean isFlipped();

    public boolean hasOutputLabel() {
        return ((Mosfet)elementData).substratePinValue.enabled;
    }

    @Override
    public int[] getPinNodes() {
        return hasOutputLabel() ? Element2.PINS_4 : Element2.PINS_3;
    }

    @Override
    public void draw(GraphicsSink canvas) {
        // Flipping only moves where the gate pin sits (y -10 or 10); the gate plate at x -17 spans
        // y -10 to 10 either way.
        if (isFlipped()) {
            canvas.moveBy(-30, -10);
            canvas.drawPinLabel(labelFor(2), 2, "G", 13, PinSide.LEFT, PinKind.NONE);
            canvas.movePenTo(-17, -10);
            canvas.lineBy(0, 20);
        } else {
            canvas.moveBy(-30, 10);
            canvas.drawPinLabel(labelFor(2), 2, "G", 13, PinSide.LEFT, PinKind.NONE);
            canvas.movePenTo(-17, 10);
            canvas.lineBy(0, -20);
        }
        canvas.movePenTo(-13, -10);
        // Depletion mode draws a solid channel; otherwise three 5-unit dashes with 2.5-unit gaps
        // cover y -10 to -5, -2.5 to 2.5 and 5 to 10.
        if (((Mosfet)elementData).depletionModeValue.enabled) {
            canvas.drawLineTo(-13, 10);
        } else {
            canvas.lineBy(0, 5);
            canvas.moveBy(0, 2.5f);
            canvas.lineBy(0, 5);
            canvas.moveBy(0, 2.5f);
            canvas.lineBy(0, 5);
        }

        // Flipping swaps drain and source: the pin at y -30 is pin 1 "D" normally and pin 3 "S"
        // when flipped, and the pin at y 30 is the reverse.
        canvas.movePenTo(0, -30);
        canvas.drawPinLabel(
                labelFor(isFlipped() ? 3 : 1), isFlipped() ? 3 : 1, isFlipped() ? "S" : "D", 22.5f,
                PinSide.BOTTOM, PinKind.NONE);
        canvas.movePenTo(0, -7.5f);
        canvas.lineBy(-13, 0);
        canvas.movePenTo(0, 30);
        canvas.drawPinLabel(
                labelFor(isFlipped() ? 1 : 3), isFlipped() ? 1 : 3, isFlipped() ? "D" : "S", 22.5f,
                PinSide.TOP, PinKind.NONE);
        canvas.movePenTo(0, 7.5f);
        canvas.lineBy(-13, 0);

        canvas.movePenTo(-13, 0);
        canvas.drawLineTo(0, 0);
        if (hasOutputLabel()) {
            canvas.movePenTo(20, 0);
            canvas.drawPinLabel(labelFor(4), 4, "B", 20, PinSide.RIGHT, PinKind.NONE);
        } else {
            // Without a substrate pin the body line runs 10 units from the origin toward the
            // source side, to y 10 normally and to y -10 when flipped.
            canvas.lineBy(0, (isFlipped() ? -1 : 1) * 10);
        }

        // Arrow head on the channel; its direction depends on the orientation
        float tipX;
        float baseX;
        // Unflipped, the tip is near x -3.875 and the base at -11.125, so the arrow points right;
        // flipped, the tip is at -13.125 and the base near -5.875, so it points left.
        if (isFlipped()) {
            tipX = -15 + 2.5f * 0.75f;
            baseX = ARROW_DX + tipX;
        } else {
            tipX = -15 + (2.5f * 0.75f + ARROW_DX + 2);
            baseX = tipX - ARROW_DX;
        }
        canvas.fillTriangle(tipX, 0, baseX, ARROW_DY, baseX, -ARROW_DY);

        // With pin 4 present the text moves out to x 24.67, clear of the body pin at x 20.
        if (hasOutputLabel()) {
            canvas.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
            canvas.drawText(getLabel(), 24.666666f, 10);
            canvas.setLayer(getLayer());
            canvas.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
            canvas.drawPropertyValue(
                    getOutputPin(), elementData, 24.666666f, -10);
        } else {
            canvas.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
            canvas.drawText(getLabel(), 4.6666665f, 4.6666665f);
            canvas.setLayer(getLayer());
            canvas.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
            canvas.drawPropertyValue(getOutputPin(), elementData, 4.6666665f, -4.6666665f);
        }
    }

    @Override
    public void fillCenter(PointF p) {
        p.x = 0;
        p.y = 0;
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/MOSFET";
    }
}
