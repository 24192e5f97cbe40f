/*
 * Loudspeaker symbol with AudioSourceElement data and a Speaker model. Pin 1 ("+") is at y=40 and
 * pin 2 ("-") at y=-40. The body is a 20-unit square with a flared cone on its right and polarity
 * marks on its left. The value is drawn from elementData.valueProperty() rather than
 * getOutputPin().
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.sim.element.Speaker;
import circuit.element.AudioSourceElement;

public class SpeakerComponent extends ColoredComponent {

    public SpeakerComponent() {
        super(new AudioSourceElement());
        setModel(new Speaker());
    }

    @Override
    public String getComponentName() {
        return "Speaker";
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -36, 20, 36);
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Loudspeaker";
    }

    @Override
    public void draw(GraphicsSink g) {
        g.movePenTo(0, 40);
        g.drawPinLabel(labelFor(1), 1, "+", 30, PinSide.TOP, PinKind.NONE);
        g.movePenTo(0, -40);
        g.drawPinLabel(labelFor(2), 2, "-", 30, PinSide.BOTTOM, PinKind.NONE);
        // The cone goes from the square's corner (10,10) out to (20,20), down to (20,-20) and back
        // to (10,-10), so it flares from the square's right edge.
        g.movePenTo(10, 10);
        g.lineBy(10, 10);
        g.lineBy(0, -40);
        g.lineBy(-10, 10);
        // A short horizontal bar at y≈-17.17 marks the - side. The vertical stroke from y≈14.67 to
        // 19.67 crosses a bar at y≈17.17, both centred on x≈-4.83, to form the plus near pin 1.
        g.movePenTo(-7 / 3f, -103 / 6f);
        g.lineBy(-5, 0);
        g.movePenTo(-4.833333f, 14.666666f);
        g.lineBy(0, 5);
        g.movePenTo(-7 / 3f, 103 / 6f);
        g.lineBy(-5, 0);
        g.drawRect(-10, 10, 10, -10);
        g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        g.drawText(getLabel(), 74 / 3f, 14 / 3f);
        g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
        g.drawPropertyValue(elementData.valueProperty(), elementData, 74 / 3f, -14 / 3f);
    }

}
