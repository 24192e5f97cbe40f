/*
 * Two-terminal source symbol with a diamond between OUT- and OUT+ on the vertical axis. Subclasses
 * choose isInvertedOutput: true draws plus and minus marks, and false draws a vertical arrow with
 * a filled head. The label and value are stacked to the right at x≈14.67.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.SourceComponent;

public abstract class TwoTerminalSourceBase extends CircuitElement {

    public abstract boolean isInvertedOutput();

    public TwoTerminalSourceBase(SourceComponent part) {
        super(part);
    }

    @Override
    public void draw(GraphicsSink gfx) {
        gfx.moveBy(0, -20);
        PinKind none = PinKind.NONE;
        gfx.drawLabel(2, "OUT-", 10, PinSide.TOP, none);
        // The four strokes close the diamond and return the pen to its starting point, so the
        // following moveBy(0,20) lands 20 units past it for OUT+.
        gfx.moveBy(0, 10);
        gfx.lineBy(10, 10);
        gfx.lineBy(-10, 10);
        gfx.lineBy(-10, -10);
        gfx.lineBy(10, -10);
        gfx.moveBy(0, 20);
        gfx.drawLabel(1, "OUT+", 10, PinSide.BOTTOM, none);
        if (this.isInvertedOutput()) {
            gfx.movePenTo(0, 16 / 3f);
            gfx.lineBy(0, -5);
            gfx.moveBy(5 / 2f, 5 / 2f);
            gfx.lineBy(-5, 0);
            gfx.movePenTo(5 / 2f, -2.8333335f);
            gfx.lineBy(-5, 0);
        } else {
            // The stroke runs from y≈-0.33 to 16/3. The triangle below adds the head with its tip
            // at y=-16/3, on the side of the OUT- pin reached by the opening moveBy(0,-20).
            gfx.movePenTo(0, -0.3333335f);
            gfx.drawLineTo(0, 16 / 3f);
        }
        if (!this.isInvertedOutput()) {
            gfx.fillTriangle(-7/2f, -0.3333335f, 7/2f, -0.3333335f, 0, -16/3f);
        }
        gfx.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        gfx.drawText(getLabel(), 14.666666f, 14 / 3f);
        gfx.setLayer(getLayer());
        gfx.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
        // The value is taken from elementData.valueProperty(), top-aligned at y=-14/3 under the
        // bottom-aligned label at y=14/3.
        gfx.drawPropertyValue(elementData.valueProperty(), elementData, 14.666666f, -14 / 3f);
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-10, -9, 10, 9);
    }

}
