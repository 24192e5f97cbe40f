package app.drawing.layout;

import android.graphics.Paint;

import circuit.element.ElementProperty;
import circuit.element.Part;
import app.circuit.parts.PinSide;
import app.circuit.parts.PinKind;

/**
 * Target for drawing element symbols. Rotation, origin, scale and the other set calls apply to the
 * drawing operations that follow them.
 */
public interface GraphicsSink {
    void setDrawPinNumbers(boolean drawPinNumbers);

    void setDrawPinNames(boolean drawPinNames);

    void setVerticalText(boolean vertical);

    void setPinNumberAtEnd(boolean atEnd);

    void fillPath(Opacity opacity);

    void setStrokeWidth(float width);

    /**
     * Draws a line from the current point to (x, y), which becomes the origin.
     */
    void drawLineTo(float x, float y);

    /**
     * Moves to (x, y) without drawing; it becomes the origin.
     */
    void movePenTo(float x, float y);

    /**
     * Sets the layer that will be drawn to.
     */
    void setLayer(PcbLayer layer);

    void drawPropertyValue(ElementProperty property, Part part, float x, float y);

    void drawPinLabel(String text, int pinIndex, String pin, float pinLength,
                      PinSide labelSide, PinKind pinMarker);

    void drawLabel(int pinIndex, String pin, float pinLength,
                   PinSide labelSide, PinKind pinMarker);

    void drawPropertyField(ElementProperty property, Part part, float x, float y);

    void setTextPaint(Paint paint);

    void setStrokePaint(Paint paint);
    void setFillPaint(Paint paint);
    Paint getStrokePaint();
    Paint getFillPaint();

    void setActiveMode(int activeMode);

    void setUnit(int unit);

    void setTextOffset(float offset);

    void setDrawingScale(float scale);

    /**
     * Takes a horizontal alignment from Paint.Align and a separate vertical alignment.
     */
    void setTextAlign(Paint.Align altitude, VerticalAlign vcenter);
    void drawBaselineText(String name, float labelX, float y);

    void drawText(String label, float v, float v1);

    void drawValue(String text, float x, float y);

    float getDrawingRotation();

    /**
     * Draws a line from the origin by (x, y); the end becomes the origin. moveBy moves by (x, y)
     * without drawing.
     */
    void lineBy(float x, float y);

    void moveBy(float x, float y);

    /**
     * Fills the triangle through the three points; the current point is not used.
     */
    void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3);

    void drawCircle(float x, float y, float radius, Opacity opacity);

    void drawArcSegment(float center_y, float radius, float arc);

    void markPinPosition(int pin);

    void setDrawingRotation(float degrees);
    Paint getTextPaint();

    void drawArc(float x0, float y0, float x1, float y1, float start, float sweep);

    void drawDisc(float x, float y, float radius);

    void drawArc(float x0, float y0, float x1, float y1, float start, float sweep, Opacity opacity);
    void drawFilledRect(float left, float top, float right, float bottom, Opacity opaque);

    void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3);

    void drawRect(float left, float top, float right, float bottom);

}
