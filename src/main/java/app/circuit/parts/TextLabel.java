/*
 * Free-text directive drawn as wrapped lines. draw measures the wrapped text and caches textWidth
 * and textHeight, which getBoundingBox then reads, so the bounds reflect the last draw and are
 * zero-sized before the first one. Text properties come from the SpiceSimulation element data.
 * resolve picks the color: a scope trace color, or else black or white by the view's color scheme.
 */
package app.circuit.parts;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.tasks.TextUtil;
import circuit.element.Part;
import circuit.element.ScopeElement;
import circuit.element.SpiceSimulation;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.automaton.MeasureDirective;
import app.circuit.view.CircuitView;

import com.taldavan.circuitsafari.FullscreenActivity;

/**
 * Text rendering directive
 */
public class TextLabel extends ColoredComponent {
    /**
     * Size of the last drawn text in layout units, written only by draw.
     */
    public float textWidth,
            textHeight;

    public TextLabel() {
        super(new SpiceSimulation());
        setModel(new MeasureDirective());
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    public SpiceSimulation getTextProperties() {
        return (SpiceSimulation) elementData;
    }

    @Override
    public void fillCenter(PointF p) {
        p.set(0, 0);
    }

    @Override
    public void draw(GraphicsSink sink) {
        Paint paint = sink.getTextPaint();
        Paint textPaint = new Paint(paint);
        // The copy leaves the sink's own paint untouched; its size is textSize × 4 (10 gives 40),
        // or 56 whenever drawing is set.
        textPaint.setTextSize(drawing
                ? 56 : getTextProperties().textSize * 4);
        sink.setTextPaint(textPaint);

        // Wrap width is width × 20 paint units, so width 5 wraps at 100.
        String[] lines = TextUtil.wrapToWidth(textPaint, getTextProperties().directiveText(),
                getTextProperties().width * 10 * 4 * 0.5f);
        textWidth = 0;

        for (String line : lines) {
            // Widths convert back by dividing by 2 (4 × 0.5): a 120-unit line counts as 60, and
            // textWidth keeps the widest.
            float width = textPaint.measureText(line) / 4 / 0.5f;
            if (width > textWidth) {
                textWidth = width;
            }
        }

        Rect rect = new Rect();
        // The height of "Z" in this paint serves as one line's height.
        textPaint.getTextBounds("Z", 0, 1, rect);
        float height = (rect.bottom - rect.top) / 4 / 0.5f;
        // Each extra line adds textSize / 0.5 = 2 × textSize: 3 lines at textSize 10 with a
        // 14-unit "Z" give 2 × 20 + 14 = 54.
        this.textHeight = (lines.length - 1) * getTextProperties().textSize / 0.5f + height;

        // At 180 or 270 degrees the line order is reversed, so the first line is drawn at the last
        // position.
        if (getRotation() == 180 || getRotation() == 270) {
            String[] arr = new String[lines.length];
            int i = 0;

            for (String line : lines) {
                int k = arr.length - 1 - i++;
                arr[k] = line;
            }

            lines = arr;
        }

        float dypos;

        // BOTTOM starts at textHeight, CENTER at half of it and TOP at 0; subtracting the "Z"
        // height gives the first baseline, and each line then steps down by 2 × textSize.
        switch (getTextProperties().verticalAlignmentKind) {
            case BOTTOM:
                dypos = textHeight;
                break;
            case CENTER:
                dypos = textHeight / 2;
                break;
            case TOP:
                dypos = 0;
                break;
            default:
                throw new AssertionError();
        }

        dypos -= height;

        for (String line : lines) {
            // In drawing mode each pass draws a serif "T" centered at the origin instead of the
            // line text, so the same glyph repeats once per line.
            if (drawing) {
                textPaint.setTypeface(Typeface.SERIF);
                sink.setTextPaint(textPaint);
                sink.setTextAlign(Paint.Align.CENTER, VerticalAlign.CENTER);
                sink.drawBaselineText("T", 0, 0);
            } else {
                Paint.Align align;
                switch (getTextProperties().horizontalAlignmentKind) {
                    case CENTER:
                        align = Paint.Align.CENTER;
                        break;
                    case LEFT:
                        align = Paint.Align.LEFT;
                        break;
                    case RIGHT:
                        align = Paint.Align.RIGHT;
                        break;
                    default:
                        throw new AssertionError();
                }
                sink.setTextAlign(align, VerticalAlign.BOTTOM);
                sink.drawBaselineText(line, 0, dypos);
            }

            dypos -= getTextProperties().textSize / 0.5f;
        }

        // Restores the sink's original paint so later drawing doesn't use the resized copy.
        sink.setTextPaint(paint);
        sink.drawPropertyValue(Part.nullStringProperty, elementData, 0, 10);
    }

    @Override
    public RectF getBoundingBox() {
        float x;
        float y = 0;

        // x follows horizontal alignment: CENTER centers the width on 0, LEFT starts at 0 and
        // RIGHT ends at 0.
        switch (getTextProperties().horizontalAlignmentKind) {
            case CENTER:
                x = -textWidth / 2;
                break;
            case LEFT:
                x = 0;
                break;
            case RIGHT:
                x = -textWidth;
                break;
            default:
                throw new AssertionError();
        }

        // CENTER has no break but falls only into TOP's break, so y is -textHeight/2, 0 or
        // textHeight; BOTTOM with textHeight 54 spans from 54 down to 0.
        switch (getTextProperties().verticalAlignmentKind) {
            case CENTER:
                y -= textHeight / 2;
            case TOP:
                break;
            case BOTTOM:
                y += textHeight;
                break;
            default:
                throw new AssertionError();
        }


        // Top is y and bottom is y − textHeight, matching the downward steps draw uses.
        return new RectF(x, y, x + textWidth, y - textHeight);
    }

    @Override
    public int resolve(FullscreenActivity activity) {
        // Measurable labels and labels tied to a scope channel take the trace color; the cast
        // needs the element data to be a ScopeElement.
        if (this instanceof Measurable || getTextProperties().channelNumber != 0) {
            return ((ScopeElement) elementData).getTraceColor(activity);
        }

        CircuitView circuitView = activity.circuitView;
        // A missing view or scheme falls back to NIGHT, which gives white text.
        CircuitView.ColorScheme colorScheme = (circuitView == null || circuitView.getColorScheme() == null)
                ? CircuitView.ColorScheme.NIGHT
                : activity.circuitView.getColorScheme();
        switch (colorScheme) {
            case DAY:
                return Color.BLACK;
            case NIGHT:
                return Color.WHITE;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public String getHelpPath() {
        return "help/text.html";
    }

    @Override
    public String getComponentName() {
        return "Text";
    }

    static {
        new Rect();
    }
}
