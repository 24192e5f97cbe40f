/*
 * Defines a pushbutton switch. The schematic shows a bar above two contacts, lifted when the
 * switch is open and raised further when the clicked flag is set. A front-panel decoration shows a
 * filled cap with a legend. SymbolProperties supplies the flags, sizes and legend, and a
 * ResistorLadder is set as the model.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.automaton.Element2;
import app.circuit.element2.ResistorLadder;
import app.circuit.editor.Pin;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.PcbLayer;
import app.drawing.layout.VerticalAlign;
import circuit.element.SwitchElement;
import circuit.element.SymbolProperties;

public class PushbuttonSwitch extends AbstractSwitch {

    public PushbuttonSwitch() {
        super(new SymbolProperties());
        setModel(new ResistorLadder());
    }

    @Override
    public RectF getBoundingBox() {
        // The ×2 and /2 cancel, so the half-height is the pin radius plus 9; for example, radius 3
        // gives ±12.
        float height = (Pin.getPinRadius() +4 +5) * 2 / 2;
        return new RectF(-20, -height, 20, height);
    }

    @Override
    public void draw(GraphicsSink p) {
        p.moveBy(-30, 0);
        p.drawPinLabel(labelFor(1), 1, "", 20, PinSide.LEFT, PinKind.NONE);

        p.movePenTo(30, 0);
        p.drawPinLabel(labelFor(2), 2, "", 20, PinSide.RIGHT, PinKind.NONE);

        boolean click = ((SymbolProperties) elementData).clicked.enabled;
        // The clicked state starts the bar at -(radius + 4), otherwise at +radius. An open switch
        // then moves the bar up by another 4.
        p.movePenTo(-10, click ? -Pin.getPinRadius() -4 : Pin.getPinRadius());
        if (!isClosed()) p.moveBy(0, 4);
        p.lineBy(20, 0);
        // Steps back 12.5 to x -2.5 and draws a 5-wide stem, 10 high when clicked or 5 otherwise.
        p.moveBy(-12.5f, 0);
        p.lineBy(0, click ? 10 : 5);
        p.lineBy(5, 0);
        p.lineBy(0, -(click ? 10 : 5));

        p.drawDisc(-10, 0, Pin.getPinRadius());
        p.drawDisc(10, 0, Pin.getPinRadius());

        p.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
        // The label is pushed a further 4 away when clicked, so it clears the taller stem.
        p.drawText(getLabel(), 0, -Pin.getPinRadius() -4.0f*7/6 -(click ? 4 : 0));
    }

    @Override
    public void paintDecorations(ComponentCanvas g) {
        g.layer = PcbLayer.FRONT_PANEL_LAYER;
        g.strokeWidth = g.strokeWidth;
        g.beginStroke();
        Paint textPaint = g.getStrokePaint();
        textPaint.setColor(0xff444444);
        g.fillPaint = textPaint;
        g.beginPaint();
        SymbolProperties elm = (SymbolProperties) elementData;
        boolean label = elm.switchedState.enabled;
        float w = elm.widthValue;
        float h = elm.heightValue;
        // When switchedState is on, both the cap rectangle and its legend move by 2.
        g.drawFilledRect(-w/2, -h/2 +(label ? 2 : 0), w/2, h/2 +(label ? 2 : 0), Opacity.OPAQUE);
        textPaint = g.getTextPaint();
        // Text size is scaled by 4 from the stored value.
        textPaint.setTextSize(((SymbolProperties) elementData).textSizeValue * 4);
        g.textPaint = textPaint;
        g.textAlign = Paint.Align.CENTER;
        g.verticalAlign = VerticalAlign.CENTER;
        g.drawText(((SwitchElement) elementData).legend.displayText, 0, !label ? 0 : 2);
    }

    @Override
    public String getComponentName() {
        return "PushbuttonSwitch";
    }

    @Override
    public int[] getPinNodes() {
        return Element2.PINS_2;
    }
}
