/*
 * Records drawing calls as layer-tagged paths, text and bitmaps, then replays the entries of one
 * PcbLayer at a time onto an Android Canvas. Each drawing method scales its coordinates by 4, maps
 * them through baseMatrix and appends to currentPath, which belongs to the entry most recently
 * opened by beginFill, beginPaint or beginStroke. Changing paint, layer or stroke width opens a
 * new entry, so shapes already recorded keep their settings. Shapes are recorded only while
 * enabled is set and state equals activeMode or 0. drawLayer replays fill entries, stroke entries,
 * text, rotated text and bitmaps in that order, recolouring black, white and accent paints for the
 * target layer.
 */
package app.drawing.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.tasks.TextUtil;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ComponentCanvas extends AbstractTextPlotter {

    /**
     * Shared template that each constructor copies, so later changes to it affect only canvases
     * created afterwards; a stroke width of 0 gives Android hairline strokes that stay one pixel
     * wide at any scale.
     */
    public static Paint templatePaint = new Paint();

    static {
        templatePaint.setTextSize(28.0F);
        templatePaint.setTypeface(Typeface.SANS_SERIF);
        templatePaint.setAntiAlias(true);
        templatePaint.setStrokeCap(Paint.Cap.ROUND);
        templatePaint.setStrokeJoin(Paint.Join.ROUND);
        templatePaint.setStrokeWidth(0.0F);
    }

    /**
     * Paint given to entries opened by beginStroke; outlinePaint starts as this same object, so
     * drawLayer's colour change reaches it until setStrokePaint replaces it.
     */
    public Paint strokePaint;
    public Paint outlinePaint;

    /**
     * Paint given to entries opened by beginFill and beginPaint; imagePaint and textPaint start as
     * this same object.
     */
    public Paint fillPaint;
    public Paint imagePaint;

    public Paint textPaint;

    /**
     * A bitmap with its full placement matrix, computed when drawBitmap records it.
     */
    public class BitmapEntry {

        public Matrix matrix;
        public Bitmap bitmap;
        public PcbLayer layer;

        public BitmapEntry(Bitmap b, PcbLayer l, Matrix m) {
            matrix = m;
            bitmap = b;
            layer = l;
        }
    }

    /**
     * One recorded path with the paint and layer that were current when it was opened; a
     * strokeWidth of 0 means the layer's width is used at draw time.
     */
    public class PathEntry {
        public Paint paint;
        public float strokeWidth;
        public PcbLayer layer;
        public Path path;
    }

    public class TextEntry {
        public String text;
        public PointF position;
        public Paint paint;
        public PcbLayer layer;

        public TextEntry(String text, PointF position, Paint paint, PcbLayer layer) {
            this.text = text;
            this.position = position;
            this.paint = paint;
            this.layer = layer;
        }
    }

    /**
     * Copied into every entry at the moment it is opened, so a change takes effect only after the
     * next begin call.
     */
    public PcbLayer layer = PcbLayer.PART_LAYER;
    public float strokeWidth = 0f;

    public PathEntry currentEntry;
    public Path currentPath;

    public VerticalAlign verticalAlign = VerticalAlign.BOTTOM;
    public Paint.Align textAlign = Paint.Align.LEFT;

    public List<RectF> labelBounds = new ArrayList<>();
    public List<PointF> labelOffsets = new ArrayList<>();

    /**
     * fillEntries are replayed before strokeEntries, so fills lie beneath every outline whatever
     * order they were recorded in.
     */
    public List<PathEntry> fillEntries = new ArrayList<>();
    public List<PathEntry> strokeEntries = new ArrayList<>();

    public Collection<TextEntry> textEntries = new ArrayList<>();
    public Collection<TextEntry> rotatedTextEntries = new ArrayList<>();
    /**
     * Set to a rotation of -90 degrees by the constructor and applied to rotatedTextEntries so
     * their text runs upward.
     */
    public Matrix rotation2 = new Matrix();

    public Collection<BitmapEntry> bitmapEntries = new ArrayList<>();

    /**
     * Only the colour of the given paint is used. The closing beginStroke makes currentPath
     * non-null before any drawing call.
     */
    public ComponentCanvas(Paint paint) {
        this.strokePaint = new Paint(templatePaint);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint = this.strokePaint;
        this.fillPaint = new Paint(templatePaint);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.imagePaint = this.fillPaint;
        this.strokePaint.setColor(paint.getColor());
        this.fillPaint.setColor(paint.getColor());
        this.textPaint = this.fillPaint;
        this.rotation2.preRotate(-90.0F);
        beginStroke();
    }

    @Override
    public void applyMatrix(Matrix matrix) {
        // preConcat makes the new matrix act on points before the existing transform, i.e. in the
        // caller's local coordinates.
        if (this.enabled)
            this.baseMatrix.preConcat(matrix);
    }

    public final void beginFill() {
        this.currentEntry = new PathEntry();
        this.currentPath = new Path();
        this.fillEntries.add(this.currentEntry);
        this.currentEntry.paint = this.fillPaint;
        this.currentEntry.layer = this.layer;
        this.currentEntry.path = this.currentPath;
    }

    /**
     * Uses the fill-style paint but lands in strokeEntries, so these solid shapes are drawn in
     * order among the outlines, after all fillEntries; strokeWidth stays 0.
     */
    public final void beginPaint() {
        this.currentEntry = new PathEntry();
        this.currentPath = new Path();
        this.strokeEntries.add(this.currentEntry);
        this.currentEntry.paint = this.fillPaint;
        this.currentEntry.layer = this.layer;
        this.currentEntry.path = this.currentPath;
    }

    /**
     * Captures the current strokeWidth into the entry; later width changes need a new entry.
     */
    public final void beginStroke() {
        this.currentEntry = new PathEntry();
        this.currentPath = new Path();
        this.strokeEntries.add(this.currentEntry);
        this.currentEntry.paint = this.strokePaint;
        this.currentEntry.layer = this.layer;
        this.currentEntry.path = this.currentPath;
        this.currentEntry.strokeWidth = this.strokeWidth;
    }

    /**
     * Appends an open arc to the current stroke path, with its bounds transformed like any
     * rectangle.
     */
    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        float start;
        float sweep;
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            // Sweep must be non-negative. The angles are negated, then reversed and clipped pick
            // one of four forms: with startAngle 30, sweep 90, rotation 0, the plain case adds 30
            // sweeping 90, clipped adds 150 sweeping -90, reversed adds -30 sweeping -90, reversed
            // and clipped adds 210 sweeping 90.
            TextUtil.check((sweepAngle >= 0.0F));
            start = -startAngle;
            sweep = -sweepAngle;
            RectF rect = new RectF(left, top, right, bottom);
            transformRect(rect);
            if (!this.reversed) {
                if (!this.clipped) {
                    this.currentPath.addArc(rect, -start + this.rotation, -sweep);
                    return;
                }
                this.currentPath.addArc(rect, start + this.rotation + 180.0F, sweep);
                return;
            }
            if (!this.clipped) {
                this.currentPath.addArc(rect, start + this.rotation, sweep);
                return;
            }
            Path path = this.currentPath;
            float angle = -start + this.rotation + 180.0F;
            path.addArc(rect, angle, -sweep);
        }
    }

    @Override
    public void drawArcSegment(float x, float y, float radius) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            PointF center = transformPoint(new PointF(x, y));
            PointF edge = transformPoint(new PointF(x + radius, y));
            float edgeX = edge.x;
            float centerX = center.x;
            float edgeY = edge.y;
            float centerY = center.y;
            // With an identity baseMatrix, centre (0,0) and radius 2 map to (0,0) and (8,0),
            // giving a radius of 8.
            radius = (float) Math.sqrt((Math.pow(edgeX - centerX, 2.0D) + Math.pow(edgeY - centerY, 2.0D)));
            this.currentPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
        }
    }

    /**
     * Builds a pie sector in its own path, places it in a new fill or solid entry, then reopens a
     * stroke entry so later drawing does not join the sector.
     */
    public void drawArcShape(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean fillFirst) {
        float start;
        float sweep;
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            TextUtil.check((sweepAngle >= 0.0F));
            start = -startAngle;
            sweep = -sweepAngle;
            RectF rect = new RectF(left, top, right, bottom);
            transformRect(rect);
            Path path = new Path();
            if (!this.reversed) {
                if (this.clipped) {
                    path.addArc(rect, start + this.rotation + 180.0F, sweep);
                } else {
                    path.addArc(rect, -start + this.rotation, -sweep);
                }
            } else if (!this.clipped) {
                path.addArc(rect, start + this.rotation, sweep);
            } else {
                path.addArc(rect, -start + this.rotation + 180.0F, -sweep);
            }
            // Close the sector through the centre of the bounding rectangle.
            path.lineTo((rect.left + rect.right) / 2.0F, (rect.top + rect.bottom) / 2.0F);
            path.close();
            if (fillFirst) {
                beginFill();
            } else {
                beginPaint();
            }
            this.currentPath.addPath(path);
            beginStroke();
        }
    }

    /**
     * Stores a bitmap centred on the current origin, rotated by rotation and scaled relative to
     * the activity's scaleFactor.
     */
    public void drawBitmap(Bitmap bitmap) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            Matrix matrix = new Matrix(this.baseMatrix);
            float factor = FullscreenActivity.instance.scaleFactor;
            // Pre-operations apply to bitmap pixels in reverse order: centre on the origin,
            // rotate, scale, then baseMatrix; with a scaleFactor of 2 the bitmap is scaled by 2.
            matrix.preScale(4.0F / factor, 4.0F / factor);
            matrix.preRotate(this.rotation);
            matrix.preTranslate(-bitmap.getWidth() / 2.0F, -bitmap.getHeight() / 2.0F);
            this.bitmapEntries.add(new BitmapEntry(bitmap, this.layer, matrix));
        }
    }

    @Override
    public void drawCircle(float x, float y, float radius, Opacity opacity) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            // getStrokePaint returns a copy of fillPaint, which is restored afterwards; the extra
            // beginPaint calls open empty entries so the accent paint is not reused by the next
            // shape.
            if (opacity == Opacity.TRANSLUCENT) {
                Paint savedPaint = getStrokePaint();
                Paint paint = new Paint(savedPaint);
                paint.setColor(FullscreenActivity.instance.accentColor);
                this.fillPaint = paint;
                beginPaint();
                drawCircleShape(x, y, radius, true);
                this.fillPaint = savedPaint;
                beginPaint();
                this.strokePaint = getFillPaint();
                beginStroke();
            }
            if (opacity == Opacity.OPAQUE) {
                drawCircleShape(x, y, radius, false);
            } else {
                drawArcSegment(x, y, radius);
            }
        }
    }

    /**
     * Puts a filled circle in its own fill or solid entry and then reopens a stroke entry; the
     * radius is measured after transformation, as in drawArcSegment.
     */
    public void drawCircleShape(float x, float y, float radius, boolean fillFirst) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            PointF center = transformPoint(new PointF(x, y));
            PointF edge = transformPoint(new PointF(x + radius, y));
            float edgeX = edge.x;
            float centerX = center.x;
            float edgeY = edge.y;
            float centerY = center.y;
            radius = (float) Math.sqrt((Math.pow(edgeX - centerX, 2.0D) + Math.pow(edgeY - centerY, 2.0D)));
            if (fillFirst) {
                beginFill();
            } else {
                beginPaint();
            }
            this.currentPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
            beginStroke();
        }
    }

    @Override
    public void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            Path path = new Path();
            PointF point = transformPoint(new PointF(x1, y1));
            path.moveTo(point.x, point.y);
            point = transformPoint(new PointF(x2, y2));
            path.lineTo(point.x, point.y);
            point = transformPoint(new PointF(x3, y3));
            path.lineTo(point.x, point.y);
            path.close();
            beginPaint();
            this.currentPath.addPath(path);
            beginStroke();
        }
    }

    /**
     * Always records an opaque solid circle.
     */
    @Override
    public void drawDisc(float x, float y, float radius) {
        drawCircleShape(x, y, radius, false);
    }

    @Override
    public void drawFilledRect(float left, float top, float right, float bottom, Opacity opacity) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            if (opacity == Opacity.TRANSLUCENT) {
                Paint savedPaint = getStrokePaint();
                Paint paint = new Paint(savedPaint);
                paint.setColor(FullscreenActivity.instance.accentColor);
                this.fillPaint = paint;
                beginPaint();
                drawRectShape(left, top, right, bottom, true);
                this.fillPaint = savedPaint;
                beginPaint();
                this.strokePaint = getFillPaint();
                beginStroke();
            }
            if (opacity == Opacity.OPAQUE) {
                drawRectShape(left, top, right, bottom, false);
            } else {
                drawRect(left, top, right, bottom);
            }
        }
    }

    /**
     * Replays everything recorded for targetLayer; entries of other layers are skipped, so one
     * recording can be drawn once per layer. A null canvas draws nothing.
     */
    public void drawLayer(Canvas imageCanvas, PcbLayer targetLayer, int layerColor, float layerStrokeWidth, boolean highlighted) {
        if (imageCanvas == null) return;
        outlinePaint.setColor(layerColor);
        imagePaint.setColor(layerColor);
        // Draw the path entries that belong to the target layer.
        for (PathEntry entry : fillEntries) {
            if (entry.layer == targetLayer) {
                drawPathEntry(imageCanvas, entry, layerStrokeWidth, layerColor, highlighted);
            }
        }
        for (PathEntry entry : strokeEntries) {
            if (entry.layer == targetLayer) {
                drawPathEntry(imageCanvas, entry, layerStrokeWidth, layerColor, highlighted);
            }
        }
        for (TextEntry textEntry : textEntries) {
            if (textEntry.layer == targetLayer) {
                // Black and white text paints stand for "use the layer colour", or the highlight
                // colour when highlighted; the original colour is put back so the next layer sees
                // the marker again.
                if (textEntry.paint.getColor() == Color.BLACK) {
                    textEntry.paint.setColor(highlighted ? (FullscreenActivity.instance.circuitView.getHighlightColor()) : (layerColor));
                    imageCanvas.drawText(textEntry.text, textEntry.position.x, textEntry.position.y, textEntry.paint);
                    textEntry.paint.setColor(Color.BLACK);
                } else if (textEntry.paint.getColor() == Color.WHITE) {
                    textEntry.paint.setColor(highlighted ? (FullscreenActivity.instance.circuitView.getHighlightColor()) : (layerColor));
                    imageCanvas.drawText(textEntry.text, textEntry.position.x, textEntry.position.y, textEntry.paint);
                    textEntry.paint.setColor(Color.WHITE);
                } else {
                    imageCanvas.drawText(textEntry.text, textEntry.position.x, textEntry.position.y, textEntry.paint);
                }
            }
        }
        for (TextEntry textEntry : rotatedTextEntries) {
            if (textEntry.layer == targetLayer) {
                // save and restore keep the translation and rotation from leaking into later
                // entries; the text is drawn at the new origin.
                imageCanvas.save();
                imageCanvas.translate(textEntry.position.x, textEntry.position.y);
                imageCanvas.concat(rotation2);
                if (textEntry.paint.getColor() == Color.BLACK) {
                    textEntry.paint.setColor(highlighted ? (FullscreenActivity.instance.circuitView.getHighlightColor()) : (layerColor));
                    imageCanvas.drawText(textEntry.text, 0, 0, textEntry.paint);
                    textEntry.paint.setColor(Color.BLACK);
                } else if (textEntry.paint.getColor() == Color.WHITE) {
                    textEntry.paint.setColor(highlighted ? (FullscreenActivity.instance.circuitView.getHighlightColor()) : (layerColor));
                    imageCanvas.drawText(textEntry.text, 0, 0, textEntry.paint);
                    textEntry.paint.setColor(Color.WHITE);
                } else {
                    imageCanvas.drawText(textEntry.text, 0, 0, textEntry.paint);
                }
                imageCanvas.restore();
            }
        }
        for (BitmapEntry bitmapEntry : bitmapEntries) {
            if (bitmapEntry.layer == targetLayer) {
                imageCanvas.drawBitmap(bitmapEntry.bitmap, bitmapEntry.matrix, imagePaint);
            }
        }
    }

    /**
     * Sets the stroke width and resolves the marker colours for one entry, then restores the paint
     * so it can be replayed for another layer.
     */
    public final void drawPathEntry(Canvas imageCanvas, PathEntry entry, float layerStrokeWidth, int layerColor, boolean highlighted) {
        final float MM_TO_PX = 4.0F;
        // A zero stroke width falls back to the layer's stroke width.
        if (entry.strokeWidth != 0) {
            // A recorded width of 0.25 at a scale of 2 gives 4 × 0.25 × 2 = 2 pixels.
            entry.paint.setStrokeWidth(MM_TO_PX * entry.strokeWidth * scale);
        } else {
            entry.paint.setStrokeWidth(layerStrokeWidth);
        }
        // Black or white become the layer or highlight colour; the accent colour becomes
        // alternateAccentColor on a white layer so it stays distinct; any other colour is drawn
        // unchanged.
        if (entry.paint.getColor() == Color.BLACK) {
            entry.paint.setColor(highlighted ? (FullscreenActivity.instance.circuitView.getHighlightColor()) : (layerColor));
            imageCanvas.drawPath(entry.path, entry.paint);
            entry.paint.setColor(Color.BLACK);
        } else if (entry.paint.getColor() == Color.WHITE) {
            entry.paint.setColor(highlighted ? (FullscreenActivity.instance.circuitView.getHighlightColor()) : (layerColor));
            imageCanvas.drawPath(entry.path, entry.paint);
            entry.paint.setColor(Color.WHITE);
        } else if (entry.paint.getColor() == FullscreenActivity.instance.accentColor) {
            entry.paint.setColor(layerColor == Color.WHITE ? (FullscreenActivity.instance.alternateAccentColor) : (FullscreenActivity.instance.accentColor));
            imageCanvas.drawPath(entry.path, entry.paint);
            entry.paint.setColor(FullscreenActivity.instance.accentColor);
        } else {
            imageCanvas.drawPath(entry.path, entry.paint);
        }
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, Opacity opacity) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            if (opacity == Opacity.TRANSLUCENT) {
                Paint savedPaint = getStrokePaint();
                Paint paint = new Paint(savedPaint);
                paint.setColor(FullscreenActivity.instance.accentColor);
                this.fillPaint = paint;
                beginPaint();
                drawArcShape(left, top, right, bottom, startAngle, sweepAngle, true);
                this.fillPaint = savedPaint;
                beginPaint();
                this.strokePaint = getFillPaint();
                beginStroke();
            }
            if (opacity == Opacity.OPAQUE) {
                drawArcShape(left, top, right, bottom, startAngle, sweepAngle, false);
            } else {
                drawArc(left, top, right, bottom, startAngle, sweepAngle);
            }
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            RectF rect = new RectF(left, top, right, bottom);
            transformRect(rect);
            this.currentPath.addRect(rect, Path.Direction.CW);
        }
    }

    /**
     * Places a rectangle in its own fill or solid entry, then reopens a stroke entry.
     */
    public void drawRectShape(float left, float top, float right, float bottom, boolean fillFirst) {
        RectF rect = new RectF(left, top, right, bottom);
        transformRect(rect);
        if (fillFirst) {
            beginFill();
        } else {
            beginPaint();
        }
        this.currentPath.addRect(rect, Path.Direction.CW);
        beginStroke();
    }

    @Override
    public void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            Path path = new Path();
            PointF point = transformPoint(new PointF(x1, y1));
            path.moveTo(point.x, point.y);
            point = transformPoint(new PointF(x2, y2));
            path.lineTo(point.x, point.y);
            point = transformPoint(new PointF(x3, y3));
            path.lineTo(point.x, point.y);
            path.close();
            this.currentPath.addPath(path);
        }
    }

    @Override
    public void endLabel() {
        if (this.enabled)
            this.baseMatrix = this.matrixStack.pop();
    }

    @Override
    public Paint getFillPaint() {
        return this.strokePaint;
    }

    @Override
    public Paint getStrokePaint() {
        return new Paint(this.fillPaint);
    }

    /**
     * A copy, so callers may change it without affecting textPaint.
     */
    @Override
    public Paint getTextPaint() {
        return new Paint(this.textPaint);
    }

    @Override
    public void beginLabel() {
        if (this.enabled) {
            this.matrixStack.push(this.baseMatrix);
            this.baseMatrix = new Matrix(this.baseMatrix);
        }
    }

    @Override
    public void setFillPaint(Paint paint) {
        this.fillPaint = paint;
        beginPaint();
    }

    @Override
    public void setLayer(PcbLayer layer) {
        this.layer = layer;
        this.strokePaint = getFillPaint();
        beginStroke();
    }

    @Override
    public void fillPath(Opacity opacity) {
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0) && (
                opacity == Opacity.TRANSLUCENT || opacity == Opacity.OPAQUE)) {
            this.currentPath.close();
            // The fill entry gets a copy while the original stays in its stroke entry, so the
            // shape is both filled and outlined.
            Path path = new Path(this.currentPath);
            beginFill();
            this.currentEntry.path = path;
            if (opacity == Opacity.TRANSLUCENT) {
                Paint paint = new Paint(getStrokePaint());
                paint.setColor(FullscreenActivity.instance.accentColor);
                this.currentEntry.paint = paint;
            }
            beginStroke();
        }
    }

    @Override
    public void drawLineTo(float x, float y) {
        this.originY = y;
        this.originX = x;
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            PointF point = transformPoint(new PointF(this.originX, this.originY));
            Path path = this.currentPath;
            path.lineTo(point.x, point.y);
        }
    }

    @Override
    public void setTextPaint(Paint paint) {
        this.textPaint = paint;
    }

    @Override
    public void setStrokeWidth(float value) {
        this.strokeWidth = value;
        beginStroke();
    }

    @Override
    public void movePenTo(float x, float y) {
        this.originY = y;
        this.originX = x;
        if (this.enabled && (
                this.state == this.activeMode || this.state == 0)) {
            PointF point = transformPoint(new PointF(this.originX, this.originY));
            this.currentPath.moveTo(point.x, point.y);
        }
    }

    @Override
    public void setTextAlign(Paint.Align align, VerticalAlign verticalAlign) {
        this.textAlign = align;
        this.verticalAlign = verticalAlign;
    }

    @Override
    public void setStrokePaint(Paint paint) {
        this.strokePaint = paint;
        beginStroke();
    }

    @Override
    public PointF transformPoint(PointF point) {
        PointF scaled = new PointF(point.x * 4.0F, point.y * 4.0F);
        TextUtil.check(this.enabled);
        float[] coords = new float[2];
        coords[0] = scaled.x;
        coords[1] = scaled.y;
        this.baseMatrix.mapPoints(coords);
        return new PointF(coords[0], coords[1]);
    }

    /**
     * Changes the rectangle in place: scaled by 4, then replaced by the bounds of its mapped
     * corners.
     */
    public void transformRect(RectF rect) {
        rect.left *= 4.0F;
        rect.top *= 4.0F;
        rect.right *= 4.0F;
        rect.bottom *= 4.0F;
        TextUtil.check(this.enabled);
        this.baseMatrix.mapRect(rect);
    }

    @Override
    public void translate(float dx, float dy) {
        dx *= 4.0F;
        dy *= 4.0F;
        if (this.enabled)
            this.baseMatrix.preTranslate(dx, dy);
    }

}
