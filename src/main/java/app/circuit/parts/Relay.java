/*
 * Defines an abstract relay part with a coil and one or more poles. Each pole has common,
 * normally-open and normally-closed pins. Height, pin count and pin numbering all grow with the
 * pole count in RelayModel. The arm's drawn position follows isTerminated() on the element's
 * circuit. needsRedraw caches that value in lastState so that a change triggers a repaint.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import b.d.a.l7.multiport.AbstractTransmissionLine;
import app.circuit.editor.Pin;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.RelayModel;

public abstract class Relay extends CircuitElement {
    public boolean lastState;

    public Relay() {
        super(new RelayModel());
    }

    public float getCoilHeight() {
        // One pole gives 80, two give 120; each added pole adds 40.
        return 80.0f +40 *(((RelayModel) elementData).polesValue -1);
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -getCoilHeight()/2, 20, getCoilHeight()/2);
    }

    @Override
    public void draw(GraphicsSink p) {
        PinSide l = PinSide.LEFT;
        PinSide r = PinSide.RIGHT;

        p.movePenTo(-30, -getCoilHeight()/2);
        p.drawPinLabel(labelFor(1), 1, "COIL1", 20, l, PinKind.NONE);

        p.movePenTo(-10, -getCoilHeight()/2);
        // Each pass draws a 2.5-wide tick and steps down 10. After four passes the pen is at -h/2
        // + 40, where COIL2 is placed after moving left to x -30.
        for (int i = 0; i < 4; i++) {
            p.lineBy(5.0f/2, 0);
            p.moveBy(-5.0f/2, 10);
        }
        p.moveBy(5.0f/2, 0);
        p.lineBy(-5.0f/2, 0);
        p.moveBy(-20, 0);

        p.drawPinLabel(labelFor(2), 2, "COIL2", 20, l, PinKind.NONE);
        p.movePenTo(2.1666665F, -getCoilHeight()/2);
        p.lineBy(0, 40);
        p.movePenTo(6.833333F, -getCoilHeight()/2);
        p.lineBy(0, 40);

        for (int i = 0; i < ((RelayModel) elementData).polesValue; i++) {
            int s = i*3;
            // With one pole, h = 80 and y = -40 + 70 = 30. Each further pole is 40 lower.
            float y = -getCoilHeight()/2 +80/2 +20 +10 +(i*40);

            p.movePenTo(-30, y);
            // Pole i uses pins 3+3i for common, 4+3i for NO and 5+3i for NC; for example, the
            // second pole uses 6, 7 and 8.
            p.drawPinLabel(labelFor(3 +s), 3 +s, PaintUtil.concatIndex("COMMON_", i), 20, l, PinKind.NONE);

            p.movePenTo(30, y +10);
            p.drawPinLabel(labelFor(5 +s), 5 +s, PaintUtil.concatIndex("NC_", i), 20, r, PinKind.NONE);
            p.movePenTo(30, y -10);
            p.drawPinLabel(labelFor(4 +s), 4 +s, PaintUtil.concatIndex("NO_", i), 20, r, PinKind.NONE);

            // Only the arm goes on the simulation layer, because its end changes with the circuit
            // state; drawing then returns to the part layer.
            p.setLayer(PcbLayer.SIMULATION_LAYER);
            p.movePenTo(-10, y);
            // When terminated, the arm reaches the NO contact at y-10; otherwise it reaches NC at
            // y+10.
            if (((AbstractTransmissionLine) elementData.circuit).isTerminated()) {
                p.lineBy(20,-10);
            } else {
                p.lineBy(20, 10);
            }
            p.setLayer(PcbLayer.PART_LAYER);

            p.drawDisc(-10, y, Pin.getPinRadius());
            p.drawDisc( 10, y +10, Pin.getPinRadius());
            p.drawDisc( 10, y -10, Pin.getPinRadius());
        }

        for (int i = 0; i < 4; i++) {
            float y = -getCoilHeight()/2 + (i*2+1)*(float) 5;
            // Four semicircles, with centres at -h/2 + 5, 15, 25 and 35, form the coil beside the
            // ticks.
            p.drawArc(-12.5f, y +5, -2.5f, y -5, 270, 180);
        }

        p.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        p.drawText(getLabel(), 11.5f, -getCoilHeight()/2 +20 +4.6666665F);
        p.setLayer(getLayer());
        p.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
        p.drawPropertyValue(getOutputPin(), elementData, 11.5f, -getCoilHeight()/2 +20 -4.6666665F);
    }

    @Override
    public int[] getPinNodes() {
        // The count matches the pins drawn: 2 coil pins plus 3 per pole, numbered from 1, so one
        // pole gives 1 to 5.
        int[] a = new int[2 +3 *((RelayModel) elementData).polesValue];
        for (int i = 0; i < a.length; i++) a[i] = i + 1;
        return a;
    }

    @Override
    public void drawLabel(Canvas canvas, Paint baseAttr) {
        Path path = new Path();
        Paint paint = new Paint(baseAttr);
        PaintUtil.configureStroke(baseAttr, 4, paint);
        paint.setStyle(Paint.Style.STROKE);

        path.moveTo(-30, -3*5);
        path.lineTo(-3*5.0f/2, -3*5);
        path.moveTo(-30, -5);
        path.lineTo(-3*5.0f/2, -5);

        path.moveTo(-30, 10);
        path.lineTo(-10, 10);
        path.lineTo(10, 15);
        path.lineTo(30, 15);

        path.moveTo(10, 5);
        path.lineTo(30, 5);

        // Runs once with y = -10. The box spans y -19.67 to -0.33, which covers both coil leads at
        // -15 and -5.
        for (int i = 0; i < 1; i++) {
            float y = -3*5 + (i*2+1)*(float) 5;
            path.addRect(-3*5.0f/2, y +9.666666f, 11.833332f, y -9.666666f, Path.Direction.CW);
        }

        canvas.save();
        canvas.scale(4, 4);
        canvas.translate(position.x, position.y);
        // The flip lets the path use y-up coordinates. There is no text here, so restore undoes it
        // without a second flip.
        canvas.scale(1, -1);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public boolean needsRedraw() {
        if (lastState != ((AbstractTransmissionLine) elementData.circuit).isTerminated()) {
            // Negating is correct because the states just differed. Setting dirty makes
            // super.needsRedraw report the change, so the arm is redrawn.
            lastState = !lastState;
            dirty = true;
        }
        return super.needsRedraw();
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Relay";
    }
}
