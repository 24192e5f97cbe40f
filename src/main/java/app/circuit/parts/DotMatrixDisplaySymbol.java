/*
 * Draws a dot-matrix display sized by the DotMatrixComponent's row and column counts. A MeshGrid
 * of the same shape backs it, with one LedColorizer per dot. needsRedraw copies each mesh
 * element's state into the matching colorizer, and draw and paintDecorations fill each dot from
 * it. allocateDots rebuilds the colorizer grid; draw calls it when the component's size no longer
 * matches the grid, and duplicate calls it so that a copy gets its own grid.
 */
package app.circuit.parts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import circuit.element.DotMatrixComponent;
import circuit.element.OpticalElement;
import circuit.element2.MeshGrid;
import app.drawing.layout.ComponentCanvas;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.Opacity;
import app.drawing.layout.PcbLayer;

public class DotMatrixDisplaySymbol extends SourceBase {
    public DotMatrixDisplaySymbol() {
        super(new DotMatrixComponent());
        setModel(new MeshGrid(
                ((DotMatrixComponent)elementData).rows,
                ((DotMatrixComponent)elementData).columns));
        allocateDots();
    }

    /**
     * Every colorizer is replaced with a fresh one, so any lit state is dropped.
     */
    public final void allocateDots() {
        int rows = ((DotMatrixComponent)elementData).rows;
        int columns = ((DotMatrixComponent)elementData).columns;
        dots = new LedColorizer[rows][];
        for (int i = 0; i < rows; ++i) {
            dots[i] = new LedColorizer[columns];
            for (int j = 0; j < columns; ++j) {
                dots[i][j] = new LedColorizer();
            }
        }
    }

    /**
     * 20 units per row plus a 20-unit margin; draw uses this value along y, and uses getHeight,
     * which is built from the column count, along x.
     */
    public final float getWidth() {
        return 20 * ((DotMatrixComponent)elementData).rows + 20;
    }

    public final float getHeight() {
        return 20 * ((DotMatrixComponent)elementData).columns + 20;
    }

    @Override
    public String getDisplayName() {
        return elementData.getSuffix();
    }

    @Override
    public void fillCenter(PointF p) {
        p.x = -10;
        p.y = -10;
    }

    @Override
    public String getComponentName() {
        return "DotMatrixDisplay";
    }

    @Override
    public RectF getBoundingBox() {
        // The box is the drawn rectangle grown by 10 on each side and shifted by -10, matching
        // fillCenter; for 7 rows and 5 columns it spans x -80 to 60 and y -100 to 80.
        float shift = -10;
        return new RectF(
                shift - getHeight() / 2 - 10, shift - getWidth() / 2 - 10,
                getHeight() / 2 + shift + 10, getWidth() / 2 + shift + 10);
    }

    @Override
    public void draw(GraphicsSink canvas) {
        int rows = ((DotMatrixComponent)elementData).rows;
        int columns = ((DotMatrixComponent)elementData).columns;
        // The display size may have changed since the dots were allocated
        if (dots.length != rows || dots[0].length != columns) {
            allocateDots();
        }

        // Row pins 1 to rows sit on the left at x -getHeight()/2 - 20; column pins, numbered from
        // rows + 1, sit at y -getWidth()/2 - 20; each pin lines up with its row's or column's
        // dots.
        for (int i = 0; i < rows; ++i) {
            canvas.movePenTo(-getHeight() / 2 - 20, (rows / 2f - i) * 20 - 10);
            canvas.drawLabel(i + 1, "", 20, PinSide.LEFT, PinKind.NONE);
        }
        for (int i = 0; i < columns; ++i) {
            canvas.movePenTo((i - columns / 2f) * 20 + 10, -getWidth() / 2 - 20);
            canvas.drawLabel(i + 1 + rows, "", 20, PinSide.BOTTOM, PinKind.NONE);
        }

        canvas.drawRect(
                -getHeight() / 2, getWidth() / 2, getHeight() / 2, -getWidth() / 2);

        canvas.setLayer(PcbLayer.SIMULATION_LAYER);
        // Dot (i, j) sits at x (j - columns/2) * 20 + 10 and y (rows/2 - i) * 20 - 10; with 5
        // columns, j = 0 lands at x -40 and j = 4 at x 40.
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                canvas.setFillPaint(dots[i][j].fillPaint);
                canvas.drawCircle(
                        (j - columns / 2f) * 20 + 10, (rows / 2f - i) * 20 - 10,
                        15 / 2f, Opacity.OPAQUE);
            }
        }
    }

    @Override
    public void drawLabel(Canvas canvas, Paint paint) {
        Path path = new Path();
        Paint paint2 = new Paint(paint);
        paint2.setStyle(Paint.Style.FILL);

        // The icon is a fixed 7-by-5 grid of dots 5 units apart, centered on the origin, whatever
        // the component's size.
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 5; ++j) {
                path.addCircle(5 * (j - 2), 5 * (i - 3), 3 / 2f, Path.Direction.CCW);
            }
        }

        float size = 4;
        canvas.save();
        canvas.scale(size, size);
        canvas.translate(position.x, position.y);
        canvas.scale(1, -1);
        canvas.drawPath(path, paint2);
        canvas.restore();
    }

    @Override
    public void paintDecorations(ComponentCanvas canvas) {
        int rows = ((DotMatrixComponent)elementData).rows;
        int columns = ((DotMatrixComponent)elementData).columns;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                canvas.fillPaint = dots[i][j].fillPaint;
                canvas.beginPaint();
                // Here y grows with i: this pass is not mirrored as draw's is, so row 0 stays on
                // top. For 7 rows, row 0 lands at -60 and row 6 at 60, as the mirrored draw shows.
                canvas.drawCircle(
                        (j - columns / 2.f) * 20 + 10, (i - rows / 2.f) * 20 + 10,
                        15 / 2f, Opacity.OPAQUE);
            }
        }
    }

    @Override
    public boolean needsRedraw() {
        MeshGrid mesh = (MeshGrid) elementData.circuit;
        boolean persistence = ((OpticalElement)elementData).persistence.enabled;
        // The loop runs over the allocated grid, reading mesh element (i, j) for each entry in
        // dots.
        for (int i = 0; i < dots.length; ++i) {
            for (int j = 0; j < dots[i].length; ++j) {
                dots[i][j].update(
                        persistence, mesh.getElement(i, j), (OpticalElement)elementData);
            }
        }
        return super.needsRedraw();
    }

    @Override
    public ElementInterface duplicate() {
        // The fresh grid keeps the copy's dot state apart from the original's.
        DotMatrixDisplaySymbol result = (DotMatrixDisplaySymbol)super.duplicate();
        result.allocateDots();
        return result;
    }

    @Override
    public boolean isEmissive() {
        return true;
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Dot-matrix_display";
    }

    public LedColorizer[][] dots;
}
