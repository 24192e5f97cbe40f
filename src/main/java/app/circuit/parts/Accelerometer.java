/*
 * Defines the accelerometer part. It draws a schematic symbol with X, Y and Z outputs and a ground
 * pin, and draws a small icon straight onto an Android canvas. The constructor stores a
 * SensorElement as element data, then installs a SplitterElement as the simulation model.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.sim.element.SplitterElement;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;
import circuit.element.SensorElement;

public class Accelerometer extends CircuitElement {

    public Accelerometer() {
        super(new SensorElement());
        setModel(new SplitterElement());
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-40, -30, 40, 30);
    }

    @Override
    public void draw(GraphicsSink p) {
        p.setDrawPinNames(true);

        // The three outputs sit on the right side 20 units apart, starting at x 50, which is 20
        // beyond the body edge at x 30.
        p.movePenTo(50, 20);
        p.drawLabel(1, "X", 20, PinSide.RIGHT, PinKind.NONE);

        p.movePenTo(50, 0);
        p.drawLabel(2, "Y", 20, PinSide.RIGHT, PinKind.NONE);

        p.movePenTo(50, -20);
        p.drawLabel(3, "Z", 20, PinSide.RIGHT, PinKind.NONE);

        p.movePenTo(-50, 0);
        p.drawLabel(4, "GND", 20, PinSide.LEFT, PinKind.NONE);

        // The label and value are offset by 34.67 so that both clear the ±30 body rectangle drawn
        // last.
        p.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        p.drawText(getLabel(), 0, 34.666668F);
        p.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        p.drawPropertyValue(elementData.valueProperty(), elementData, 0, -34.666668F);

        p.drawRect(-30, 30, 30, -30);
    }

    @Override
    public void drawLabel(Canvas canvas, Paint baseAttr) {
        Path path = new Path();
        Paint paint = new Paint(baseAttr);
        PaintUtil.configureStroke(baseAttr, 4, paint);
        paint.setStyle(Paint.Style.STROKE);

        path.addRect(-10, 20, 10, -20, Path.Direction.CW);
        // Runs for w = 12, 0 and -12, drawing three leads from the icon rectangle's right edge out
        // to x 20.
        for (int w = 12; w >= -12; w -= 12) {
            path.moveTo(20, w);
            path.lineTo(10, w);
        }

        // The canvas is scaled by 4 below, so a quarter size keeps the letters at the base paint's
        // size on screen.
        paint.setTextSize(baseAttr.getTextSize() / 4);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.RIGHT);

        canvas.save();
        canvas.scale(4, 4);
        canvas.translate(position.x, position.y);
        canvas.scale(1, -1);
        canvas.drawPath(path, paint);
        // Flipping back before the text keeps the letters upright; the path's lead at y 12 shows
        // at -12, so X's baseline at -9.67 sits just under it, and Y and Z follow 12 units apart.
        canvas.scale(1, -1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("X", 20*4/15.0f, -29.0f/3, paint);
        canvas.drawText("Y", 20*4/15.0f, 7.0f/3, paint);
        canvas.drawText("Z", 20*4/15.0f, 43.0f/3, paint);
        canvas.restore();
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public String getComponentName() {
        return "Accelerometer";
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Accelerometer";
    }
}
