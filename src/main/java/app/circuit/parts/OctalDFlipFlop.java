/*
 * Draws a chip symbol labelled DFF with inputs 1D to 8D on the left and outputs 1Q to 8Q plus ~CLR
 * on the right, in nine rows 20 units apart. Its element data is a plain ElementGroup, and
 * LadderNetworkB is installed as its model. draw places pin stubs at fixed node numbers, then the
 * text, then the 60 by 200 body; drawLabel draws a separate small icon directly on a Canvas.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import app.automaton.rule.LadderNetworkB;
import circuit.element.ElementGroup;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

public class OctalDFlipFlop extends AbstractGate {
    @Override
    public String getComponentName() {
        return "Sn74hc273";
    }

    private static final float width = 60;
    private static final float height = 200;

    @Override
    public boolean isSpecial() {
        return true;
    }

    public OctalDFlipFlop() {
        super(new ElementGroup());
        setModel(new LadderNetworkB());
    }

    @Override
    public void draw(GraphicsSink graphics) {
        String[] q_pins = {"1Q", "2Q", "3Q", "4Q", "5Q", "6Q", "7Q", "8Q", "~CLR"};
        String[] d_pins = {"1D", "2D", "3D", "4D", "5D", "6D", "7D", "8D", null};

        // Row i pairs a left node from pin_nodes with a right node from pin_nodes_q. A zero entry
        // would skip that side, and the last left pin (node 11) gets no text.
        int[] pin_nodes = {3, 4, 7, 8, 13, 14, 17, 18, 11};
        int[] pin_nodes_q = {2, 5, 6, 9, 12, 15, 16, 19, 1};

        int y = 80;
        int dy = 20;

        // Rows run from y = 80 down to 80 - 8·20 = -80; each stub reaches from x = ±40 to the body
        // edge at ±30.
        for (int i = 0; i < 9; i++) {
            if (pin_nodes[i] != 0) {
                graphics.movePenTo(-40, y - i * 20);
                graphics.markPinPosition(pin_nodes[i]);
                graphics.lineBy(10, 0);
            }

            if (pin_nodes_q[i] != 0) {
                graphics.movePenTo(40, y - i * 20);
                graphics.markPinPosition(pin_nodes_q[i]);
                graphics.lineBy(-10, 0);
            }
        }
        // clock input marker
        graphics.movePenTo(-width / 2, -85);
        // The wedge spans y = -85 to -75, bracketing the unlabelled bottom-left pin at y = -80;
        // labelOffset2 sets how far it points inward.
        graphics.lineBy(labelOffset2, 5);
        graphics.lineBy(-labelOffset2, 5);

        // label_y is reused, negated, to put the part number at the opposite end from the label.
        float label_y = 104.666664f;
        graphics.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        graphics.drawText(getLabel(), 0, label_y);
        graphics.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        graphics.drawText("DFF", 0, 95.333336f);
        graphics.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        graphics.drawText("74HC273", 0, -label_y);

        for (int i = 0; i < 9; i++) {
            float y2 = y - i * dy;
            if (d_pins[i] != null) {
                graphics.setTextAlign(Paint.Align.LEFT, VerticalAlign.CENTER);
                graphics.drawText(d_pins[i], -25.333334f, y2);
            }

            if (q_pins[i] != null) {
                graphics.setTextAlign(Paint.Align.RIGHT, VerticalAlign.CENTER);
                graphics.drawText(q_pins[i], 25.333334f, y2);
            }
        }

        graphics.drawRect(-width / 2, height / 2, width / 2, -height / 2);
    }

    @Override
    public void drawLabel(Canvas canvas, Paint paint) {
        // These locals shadow the 60 by 200 fields, so the icon is a 20 by 40 box, separate from
        // the full drawing.
        float width = 20;
        float height = 40;

        float pinSize = 5;

        Path path = new Path();
        Paint p2 = new Paint(paint);
        PaintUtil.scaleStroke(paint, 4, p2);
        p2.setStyle(Paint.Style.STROKE);

        path.addRect(-width / 2, height / 2, width / 2, -height / 2,
                Path.Direction.CW);

        // y runs 15, 5, -5, -15, giving four stubs per side from x = ±20 to the box edge at ±10.
        for (int y = (int) (3 * pinSize); y >= -3 * pinSize; y -= 2 * pinSize) {
            path.moveTo(-width, y);
            path.lineTo(-width / 2, y);

            path.moveTo(width, y);
            path.lineTo(width / 2, y);
        }

        // Text size is divided by 4 to cancel the canvas scale of 4 below.
        p2.setTextSize(paint.getTextSize() / 4);
        p2.setTypeface(Typeface.SANS_SERIF);
        p2.setTextAlign(Paint.Align.CENTER);

        canvas.save();
        canvas.scale(4, 4);
        // save and restore confine these transforms. The y flip applies only to the path; flipping
        // back before drawText keeps the text upright.
        canvas.translate(position.x, position.y);
        canvas.scale(1, -1);
        canvas.drawPath(path, p2);
        canvas.scale(1, -1);
        p2.setStyle(Paint.Style.FILL);
        canvas.drawText("8", 0, -1.1666667f, p2);
        canvas.drawText("DFF", 0, 5.833333f, p2);

        canvas.restore();
    }

    @Override
    public RectF getBoundingBox() {
        // This covers the body rectangle only: -30 to 30 by -100 to 100.
        return new RectF(-width / 2, -height / 2, width / 2, height / 2);
    }
}
