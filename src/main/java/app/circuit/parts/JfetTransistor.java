/*
 * Abstract JFET symbol whose subclasses choose polarity through isFlipped. draw uses that answer
 * to move the gate lead, swap the drain and source ends and reverse the gate arrow. The model data
 * goes straight to the base, and the center is fixed at the origin.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import circuit.element.MosfetModel2;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;

public abstract class JfetTransistor extends CircuitElement implements Labeled {
    public abstract boolean isFlipped();

    public JfetTransistor(MosfetModel2 elm) {
        super(elm);
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -20, 0, 20);
    }

    @Override
    public void fillCenter(PointF p) {
        p.set(0, 0);
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/JFET";
    }

    /* Half-extents of the arrow head on the gate lead */
    public static final float halfDiagonalX = (float) Math.cos(0.4363323129985824) * 8;
    public static final float halfDiagonalY = (float) Math.sin(0.4363323129985824) * 8;

    @Override
    public void draw(GraphicsSink sink) {
        // The gate lead sits at y 10 normally and at -10 when flipped, 30 to the left of the
        // current pen position.
        sink.moveBy(-30, isFlipped()
                ? -10 : 10);
        sink.drawPinLabel(labelFor(2), 2, "G", 14, PinSide.LEFT, PinKind.NONE);
        sink.lineBy(14, 0);
        sink.movePenTo(-11, -12.5f);
        sink.drawLineTo(-11, 12.5f);
        sink.movePenTo(0, -30);
        // Pin 1 is always "D" and pin 3 always "S"; isFlipped only decides which one sits at the y
        // -30 end and which at y 30.
        sink.drawPinLabel(labelFor(isFlipped() ? 3 : 1), isFlipped() ? 3 : 1, isFlipped() ? "S" : "D",
                20.833334f, PinSide.BOTTOM, PinKind.NONE);
        sink.movePenTo(0, -9.166666f);
        sink.lineBy(-11, 0);
        sink.movePenTo(0, 30);
        sink.drawPinLabel(labelFor(isFlipped() ? 1 : 3), isFlipped() ? 1 : 3, isFlipped() ? "D" : "S",
                20.833334f, PinSide.TOP, PinKind.NONE);
        sink.movePenTo(0, 9.166666f);
        sink.lineBy(-11, 0);

        // Unflipped, x = -7.25 + 2 - 15 ≈ -20.25 with the base at -13, so the tip points away from
        // the channel line at -11; flipped, the tip is at -11 and the base near -18.25, pointing
        // into it.
        float x = isFlipped()
                ? -11 : -halfDiagonalX - 2 + 4 + -15;
        float tipX = isFlipped() ? x - halfDiagonalX : x + halfDiagonalX;
        sink.fillTriangle(x, isFlipped() ? -10 : 10, tipX, isFlipped() ? -10 + halfDiagonalY : 10 + halfDiagonalY, tipX, isFlipped() ? -10 - halfDiagonalY : 10 + -halfDiagonalY);

        sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        sink.drawText(getLabel(), 14.0f / 3, 14.0f / 3);
        sink.setLayer(getLayer());
        sink.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
        sink.drawPropertyValue(getOutputPin(), elementData, 14.0f / 3, -14.0f / 3);
    }
}
