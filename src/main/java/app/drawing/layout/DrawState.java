/*
 * Holds the data for one drawing pass: element collections for shapes and holes, pin sets per
 * shape, an anchor pin, a paint and an X and Y size.
 */
package app.drawing.layout;

import android.graphics.Paint;
import android.graphics.RectF;

import app.circuit.editor.Pin;
import app.circuit.parts.ElementInterface;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class DrawState {
    public Collection<ElementInterface> shapes;
    public List<Set<Pin>> shapeSets;
    public Paint paint;
    public Collection<ElementInterface> holes;
    public Pin anchor;
    public float sizeX;
    public float sizeY;

    /**
     * Stores only the shapes, shape sets, holes, anchor, paint and the two sizes from its
     * arguments.
     */
    public DrawState(Collection<ElementInterface> shapes, List<Set<Pin>> shapeSets, Collection<ElementInterface> holes, Integer base, Integer maxWidth, Pin anchor,
                     WireTracer offset, Paint paint, float sizeX, RectF controller, float sizeY) {
        this.shapes = shapes;
        this.shapeSets = shapeSets;
        this.paint = paint;
        this.holes = holes;
        this.anchor = anchor;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
    }
}
