/*
 * Crystal resonator symbol: a ResonatorModel holds its properties and a ResonantTank is attached
 * as its simulation model. draw renders two plates around a body rectangle, with the value and the
 * label on opposite sides.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import circuit.element.ResonatorModel;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.circuit.element2.ResonantTank;

/**
 * Crystal Resonator
 */
public class Crystal extends CircuitElement {
    public Crystal() {
        super(new ResonatorModel());
        setModel(new ResonantTank());
    }

    @Override
    public String getComponentName() {
        return "Crystal";
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-20, -20, 20, 20);
    }

    @Override
    public void draw(GraphicsSink sink) {
        // Each lead starts at x = ±30 and runs 17.833334 inward, ending at ±12.166666, where the
        // two vertical plates (y 15 to -15) are drawn, so each lead meets its plate.
        sink.movePenTo(-30, 0);
        sink.drawLabel(1, "", 17.833334f, PinSide.LEFT, PinKind.NONE);
        sink.movePenTo(30, 0);
        sink.drawLabel(2, "", 17.833334f, PinSide.RIGHT, PinKind.NONE);
        sink.movePenTo(-12.166666f, 15);
        sink.lineBy(0, -30);
        sink.movePenTo(12.166666f, 15);
        sink.lineBy(0, -30);
        sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
        sink.drawPropertyValue(elementData.valueProperty(),
                elementData, 0, 74.0f / 3);
        sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        sink.drawText(getLabel(), 0, -74.0f / 3);
        // The body rectangle is 15 wide (x ±7.5) and spans y ±20, sitting between the plates.
        sink.drawRect(-15.0f / 2, 20, 15.0f / 2, -20);
    }
}
