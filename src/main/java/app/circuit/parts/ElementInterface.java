/*
 * Contract for a placed circuit component as the editor sees it. It covers geometry (position,
 * rotation, mirroring, pins, bounds) and binding to a simulation model. It also covers typed
 * property setters, drawing into a GraphicsSink or onto a Canvas per PCB layer, and names for
 * display, typing and help. Callers can clone or duplicate an element through this type alone.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Collection;
import java.util.List;

import circuit.element.BooleanProperty;
import circuit.element.Part;
import circuit.element.ElementProperty;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.PcbLayer;
import app.circuit.editor.CircuitState;

public interface ElementInterface {
    /**
     * Redeclared so clone can be called through the interface; since interface methods are public,
     * an implementing class must override Object's protected clone with a public one.
     */
    Object clone();

    void rotateFrontPanel();

    /**
     * Takes app.automaton.CircuitElement, the simulation model, written out in full because this
     * package has its own CircuitElement class.
     */
    void setModel(app.automaton.CircuitElement model);

    void rotate();

    void updateShape();

    float getFrontPanelRotation();

    void setMirrored(boolean mirrored);

    void setPosition(PointF position);

    void translate(float dx, float dy);


    void mirrorLeftRight();

    app.automaton.CircuitElement getModel();

    Part getNode();

    void connectNode(Part data);

    ElementProperty getOutputPin();

    List<PointF> getPins();

    PointF getPinPosition(int index);

    RectF getBounds();

    RectF getHitBounds();

    Collection<RectF> getSubBounds();

    PointF getPosition();

    String getHelpPath();

    int getOrientation();

    void setLabelProperty(ElementProperty property, String value);

    String getLabel();

    String labelFor(int index);

    boolean isSpecial();

    boolean isEmissive();

    boolean isLinear();

    void draw(GraphicsSink sink);

    void drawLabel(Canvas canvas, Paint paint);

    void setStringProperty(ElementProperty property, String value);

    void setDoubleProperty(ElementProperty property, double value);

    void setIntProperty(ElementProperty property, int value);

    void setOptionFlag(BooleanProperty flag, boolean value);

    void flipTopBottom();

    boolean isAnimated();

    void invalidateShape();

    String getValue();

    void setValueText(String value);

    PointF getCenter();

    int getRotation();

    String getSymbol();

    void setNetlistLine(CircuitState line);

    int[] getPinNodes();

    String getComponentName();

    String getDisplayName();

    String getTypeName();

    ElementInterface createWithLabels(List<CircuitState> labels);

    boolean isHighlighted();

    void rotateCounterClockwise();

    boolean isSelected();

    boolean isConnected();

    long getSerialId();

    public void drawElement(Canvas canvas, PcbLayer layer, int mode, float padding, boolean thickWires);

    String getDisplayValue();

    String getWikiUrl();

    ElementInterface duplicate();

    RectF getBoundingBox();
}
