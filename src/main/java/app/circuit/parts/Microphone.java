/*
 * Defines the microphone part. Its symbol has two unnamed pins on the left and a vertical line
 * with an arc segment at x 30. The constructor sets SpectrumSource element data, then a
 * MicrophoneModel simulation model.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.sim.element.MicrophoneModel;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.SpectrumSource;

public class Microphone extends ColoredComponent {

    /**
     * 40 - sqrt(0.75) × 20 ≈ 40 - 17.32 = 22.68, the lead length used by both pins.
     */
    public static final float tipOffset = 40 - (float) Math.sqrt(1.0 - Math.pow(0.5, 2.0)) * 20;

    public Microphone() {
        super(new SpectrumSource());
        setModel(new MicrophoneModel());
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-26, -20, 26, 20);
    }

    @Override
    public void draw(GraphicsSink p) {
        p.movePenTo(-30, 10);
        // From x -30, a 22.68-long lead ends near x -7.32.
        p.drawPinLabel(labelFor(1), 1, "", tipOffset, PinSide.LEFT, PinKind.NONE);

        p.movePenTo(-30, -10);
        p.drawPinLabel(labelFor(2), 2, "", tipOffset, PinSide.LEFT, PinKind.NONE);

        p.movePenTo(30, 20);
        p.lineBy(0, -40);
        p.drawArcSegment(10, 0, 20);

        p.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        // Both texts start at x 34.67, to the right of the line at x 30, and sit 4.67 above and
        // below the centre.
        p.drawText(getLabel(), 34.666668F, 4.6666665F);
        p.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
        p.drawPropertyValue(elementData.valueProperty(), elementData, 34.666668F, -4.6666665F);
    }

    @Override
    public String getHelpPath() {
        return "help/microphone.html";
    }

    @Override
    public String getComponentName() {
        return "Microphone";
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Microphone";
    }
}
