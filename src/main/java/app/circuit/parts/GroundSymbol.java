/*
 * Ground symbol whose element data is a NetElement on net "0", backed by a Node model with an
 * empty name. draw places one pin above a stem and three shrinking bars. getPinNodes reports a
 * single pin. The net name is shown only when it differs from "0".
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.automaton.Element2;
import app.automaton.Node;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.ElementProperty;
import circuit.element.NetElement;
import circuit.element.Part;

public class GroundSymbol extends CircuitElement {

    public GroundSymbol() {
        super(new NetElement());
        setModel(new Node(""));
        // draw hides the name while it stays "0", so a fresh ground shows only the bars.
        setStringProperty(NetElement.netNameProperty, "0");
    }

    @Override
    public String getComponentName() {
        return "Ground";
    }

    @Override
    public String getTypeName() {
        // The type name is the net name's display text, so a ground moved to another net reports
        // that net's name.
        return ((NetElement) elementData).netName.displayText;
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Ground_(electricity)";
    }

    @Override
    public RectF getBoundingBox() {
        return new RectF(-12.5f, -10, 12.5f, 0);
    }

    @Override
    public void draw(GraphicsSink gfx) {
        gfx.moveBy(0, 10);
        gfx.drawLabel(1, "", 0, PinSide.TOP, PinKind.NONE);
        gfx.movePenTo(0, 10);
        // The stem runs from (0,10) to (0,0). The bars then run 25, 17 and 9 units wide, centred
        // on x=0 at y=0, -5 and -10, which fills the bounding box from -12.5 to 12.5 and from -10
        // to 0.
        gfx.lineBy(0, -10);
        gfx.moveBy(-12.5f, 0);
        gfx.lineBy(25, 0);
        gfx.moveBy(-21, -5);
        gfx.lineBy(17, 0);
        gfx.moveBy(-13, -5);
        gfx.lineBy(9, 0);
        // the default net "0" shows no name
        ElementProperty property = ((NetElement) elementData).netName.displayText.equals("0") ?
                Part.nullStringProperty : NetElement.netNameProperty;

        gfx.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);
        gfx.drawPropertyValue(property, elementData, 4 + 2 / 3f, 4 + 2 / 3f);
    }

    @Override
    public int[] getPinNodes() {
        return Element2.PINS_1;
    }

    @Override
    public void fillCenter(PointF out) {
        // The centre is the origin, where the stem meets the widest bar.
        out.x = 0;
        out.y = 0;
    }
}
