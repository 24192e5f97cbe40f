/*
 * Draws a chip symbol over a CounterCircuitB model: a 60-by-140 box with seven input pins on the
 * left and seven outputs named a to g on the right, plus a small icon from drawLabel. draw marks
 * each pin with a fixed pin number and writes the matching name at the same height inside the box,
 * so a pin number and its name must change together.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import circuit.element.ElementGroup;
import app.automaton.rule.CounterCircuitB;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

public class Dm9368DisplaySymbol extends AbstractGate {
    public Dm9368DisplaySymbol() {
        super(new ElementGroup());
        setModel(new CounterCircuitB());
    }

    @Override
    public String getComponentName() {
        return "Dm9368";
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-30, -70, 30, 70);
    }

    @Override
    public void draw(GraphicsSink canvas) {
        // Left side, from y 60 down to -60: pins 5, 3, 7, 1, 2, 6 and 4, which the text below
        // names ~RBI, ~LE, A0, A1, A2, A3 and ~RBO.
        canvas.movePenTo(-40, 60);
        canvas.markPinPosition(5);
        canvas.lineBy(10, 0);
        canvas.movePenTo(-40, 40);
        canvas.markPinPosition(3);
        canvas.lineBy(10, 0);
        canvas.movePenTo(-40, 20);
        canvas.markPinPosition(7);
        canvas.lineBy(10, 0);
        canvas.movePenTo(-40, 0);
        canvas.markPinPosition(1);
        canvas.lineBy(10, 0);
        canvas.movePenTo(-40, -20);
        canvas.markPinPosition(2);
        canvas.lineBy(10, 0);
        canvas.movePenTo(-40, -40);
        canvas.markPinPosition(6);
        canvas.lineBy(10, 0);
        canvas.movePenTo(-40, -60);
        canvas.markPinPosition(4);
        canvas.lineBy(10, 0);
        // Right side, from y -60 up to 60: pins 13, 12, 11, 10, 9, 15 and 14, named a to g in that
        // order.
        canvas.movePenTo(40, -60);
        canvas.markPinPosition(13);
        canvas.lineBy(-10, 0);
        canvas.movePenTo(40, -40);
        canvas.markPinPosition(12);
        canvas.lineBy(-10, 0);
        canvas.movePenTo(40, -20);
        canvas.markPinPosition(11);
        canvas.lineBy(-10, 0);
        canvas.movePenTo(40, 0);
        canvas.markPinPosition(10);
        canvas.lineBy(-10, 0);
        canvas.movePenTo(40, 20);
        canvas.markPinPosition(9);
        canvas.lineBy(-10, 0);
        canvas.movePenTo(40, 40);
        canvas.markPinPosition(15);
        canvas.lineBy(-10, 0);
        canvas.movePenTo(40, 60);
        canvas.markPinPosition(14);
        canvas.lineBy(-10, 0);

        canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        // The label goes just beyond the edge at y 70 and the part name just beyond the opposite
        // edge, both 4.67 out from the box.
        canvas.drawText(getLabel(), 0, 74.666664f);
        canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        canvas.drawText("DM9368", 0, -74.666664f);

        canvas.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
        // Each name's y is k * 20 - 40, so k from 5 down to -1 gives 60 down to -60, the heights
        // of the pin stubs; x at ±25.33 keeps the text inside the box edges at ±30.
        canvas.drawText("~RBI", -25.333334f, 5 * 20 - 40);
        canvas.drawText("~LE", -25.333334f, 4 * 20 - 40);
        canvas.drawText("A0", -25.333334f, 3 * 20 - 40);
        canvas.drawText("A1", -25.333334f, 2 * 20 - 40);
        canvas.drawText("A2", -25.333334f, 1 * 20 - 40);
        canvas.drawText("A3", -25.333334f, 0 * 20 - 40);
        canvas.drawText("~RBO", -25.333334f, -1 * 20 - 40);

        canvas.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
        canvas.drawText("a", 25.333334f, -1 * 20 - 40);
        canvas.drawText("b", 25.333334f, 0 * 20 - 40);
        canvas.drawText("c", 25.333334f, 1 * 20 - 40);
        canvas.drawText("d", 25.333334f, 2 * 20 - 40);
        canvas.drawText("e", 25.333334f, 3 * 20 - 40);
        canvas.drawText("f", 25.333334f, 4 * 20 - 40);
        canvas.drawText("g", 25.333334f, 5 * 20 - 40);

        canvas.drawRect(-30, 70, 30, -70);
    }

    @Override
    public void drawLabel(Canvas canvas, Paint paint) {
        Path path = new Path();
        Paint paint2 = new Paint(paint);
        PaintUtil.applyStroke(paint, 4.0f, paint2);
        paint2.setStyle(Paint.Style.STROKE);

        // With size 20 the body rectangle is 20 wide and 40 tall; the loop adds stubs at y 15, 5,
        // -5 and -15 on each side, running from x ±20 in to ±10.
        float size = 30-10;
        path.addRect(-10, size, 10, -size, Path.Direction.CW);

        for (int y = 15; y >= -15; y -= 10) {
            path.moveTo(-size, y);
            path.lineTo(-size + 10, y);

            path.moveTo(size, y);
            path.lineTo(size - 10, y);
        }

        // Digit
        path.moveTo(1.6666663f, 10.666667f);
        path.lineTo(-1.6666663f, 10.666667f);
        path.moveTo(0.666667f, 2.3333333f);
        path.lineTo(0.666667f, 8.333334f);
        path.moveTo(0.666667f, -2.3333333f);
        path.lineTo(0.666667f, -8.333334f);
        path.moveTo(1.6666663f, -10.666667f);
        path.lineTo(-1.6666663f, -10.666667f);
        path.moveTo(-0.666667f, -2.3333333f);
        path.lineTo(-0.666667f, -8.333334f);
        path.moveTo(-0.666667f, 2.3333333f);
        path.lineTo(-0.666667f, 8.333334f);
        path.moveTo(1.6666663f, 0);
        path.lineTo(-1.6666663f, 0);

        // Once the path is built, size is reused as the drawing scale.
        size = 4;

        canvas.save();
        canvas.scale(size, size);
        canvas.translate(position.x, position.y);
        canvas.scale(1, -1);
        canvas.drawPath(path, paint2);
        canvas.restore();
    }
}
