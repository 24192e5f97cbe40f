/*
 * A drag around the view's centre turns the knob: onTouchEvent measures the change in touch angle,
 * turn converts those degrees into a new value, and onDraw places the pointer from getFraction.
 * All three read the shared min, max, value and mode flags. Of the setters, only setChecked and
 * setTitle redraw. Listeners hear of a touch down, of each value change during the drag, and of
 * the final expression and text on release or cancel. Every event also passes through the gesture
 * detector, which sends taps, double taps and long presses to the overridable hooks.
 */
package app.circuit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.expr.Expression;
import app.expr.NumberLiteral;
import app.tasks.TextUtil;

/**
 * A rotary knob for one value of the property panel or of the scope's channel panel. Turning it
 * by a drag around its centre changes the value: linearly from min to max over {@link #SWEEP}
 * degrees, or, when not linear, by a factor of ten per sweep. A toggle knob shows an on/off
 * state instead and is not turned. Taps, long presses and double taps go to the overridable
 * {@link #onKnobTap()}, {@link #onKnobLongPress()} and {@link #onKnobDoubleTap()}.
 */
public class KnobView extends View {
    /** Degrees of rotation from the lowest to the highest position. */
    public static final float SWEEP = 300.0f;

    /**
     * Called on every ACTION_DOWN, before the parent is asked to stop intercepting touches.
     */
    public interface TouchDownListener {
        void onTouchDown();
    }

    /**
     * Called once per gesture, on ACTION_UP or ACTION_CANCEL, with the knob's current expression
     * and text, whether or not the value changed.
     */
    public interface TouchUpListener {
        void onTouchUp(Expression value, String text);
    }

    /**
     * Called from turn after each step that actually changed the value, while the finger is still
     * down.
     */
    public interface ValueChangedListener {
        void onValueChanged(Expression value, String text);
    }

    /**
     * Pixels per density-independent unit. It scales the text size, the stroke width and the
     * margins in onDraw.
     */
    public final float density;
    /**
     * Fixed at construction. A toggle ignores moves and draws a switch from checked instead of a
     * dial.
     */
    public final boolean isToggle;
    public boolean linear = true;
    public boolean bounded;
    /**
     * When set, turn rounds to a whole number and clamps to min..max even if bounded is false.
     */
    public boolean integer;
    public boolean checked;
    public double min;
    public double max = 1.0;
    /**
     * The position used by turn and getFraction. updateValue sets it only for number literals, so
     * a non-numeric expression leaves the pointer where it was.
     */
    public double value;
    public Expression expression = new NumberLiteral(0.0);
    public String text = "";
    public String title = "";

    public TouchDownListener touchDownListener;
    public TouchUpListener touchUpListener;
    public ValueChangedListener valueChangedListener;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final GestureDetector gestureDetector;
    /** Angle of the last touch point around the centre, in degrees. */
    public float lastAngle;
    /**
     * Set once a move of at least one degree happens. onLongPress checks it so that a drag which
     * pauses does not also count as a long press.
     */
    public boolean turning;

    public KnobView(Context context, float density, boolean isToggle) {
        super(context);
        this.density = density;
        this.isToggle = isToggle;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector go on to report taps, double taps
                // and long presses for this gesture.
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                onKnobTap();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                onKnobDoubleTap();
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                if (!turning) onKnobLongPress();
            }
        });
    }

    public void onKnobTap() {
    }

    public void onKnobLongPress() {
    }

    public void onKnobDoubleTap() {
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    public void setBounded(boolean bounded) {
        this.bounded = bounded;
    }

    public void setInteger(boolean integer) {
        this.integer = integer;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /** Shows {@code expression} as {@code text}; a number also sets the knob's position. */
    public void updateValue(Expression expression, String text) {
        this.expression = expression;
        this.text = text;
        if (expression instanceof NumberLiteral) value = ((NumberLiteral) expression).value;
        invalidate();
    }

    public void setOnKnobTouchDownListener(TouchDownListener listener) {
        touchDownListener = listener;
    }

    public void setOnKnobTouchUpListener(TouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setOnValueChangedListener(ValueChangedListener listener) {
        valueChangedListener = listener;
    }

    /** Position of the value between min and max, 0..1, for drawing the pointer. */
    public float getFraction() {
        // An empty or inverted range, or a NaN value, puts the pointer at the start.
        if (max <= min || Double.isNaN(value)) return 0.0f;
        // When not linear, f is the position of log10|value| between log10|min| and log10|max|;
        // e.g. min 1, max 1000, value 10 gives (1 - 0) / (3 - 0) = 1/3. Magnitudes are floored at
        // 1e-300 so that a zero never reaches log10 as negative infinity.
        double f = linear ? (value - min) / (max - min)
                : (Math.log10(Math.max(Math.abs(value), 1e-300)) - Math.log10(Math.max(Math.abs(min), 1e-300)))
                        / (Math.log10(Math.max(Math.abs(max), 1e-300)) - Math.log10(Math.max(Math.abs(min), 1e-300)));
        // A range such as -10..10 has equal magnitudes at both ends, so the division is 0/0 and
        // gives NaN; the pointer then sits at the start.
        if (Double.isNaN(f)) return 0.0f;
        return (float) Math.max(0.0, Math.min(1.0, f));
    }

    private float angleOf(MotionEvent event) {
        // Screen y grows downward, so angles grow clockwise: a clockwise drag gives a positive
        // delta and raises the value.
        return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2.0f, event.getX() - getWidth() / 2.0f));
    }

    /** Turns the knob by {@code degrees} and reports the new value when it changed. */
    public void turn(float degrees) {
        double next;
        if (linear) {
            // One full sweep of 300 degrees covers max - min; e.g. min 0, max 1, turned 30 degrees
            // adds 0.1.
            next = value + (max - min) * degrees / SWEEP;
        } else {
            // A zero start would stay zero under multiplication, so zero or NaN starts from min
            // when min is positive, else from 1.
            double start = value == 0.0 || Double.isNaN(value) ? (min > 0.0 ? min : 1.0) : value;
            // e.g. value 100 turned 30 degrees gives 100 * 10^0.1 ≈ 125.9, which the next line
            // rounds to 126.
            next = start * Math.pow(10.0, degrees / SWEEP);
            // three significant digits are enough for a turned value
            next = Double.parseDouble(String.format(java.util.Locale.ENGLISH, "%.3g", next));
        }
        if (integer) next = Math.round(next);
        // Clamping comes after rounding so that an integer knob stays inside min..max; e.g. min 0,
        // max 10, a step to 10.4 rounds to 10 and stays there.
        if (bounded || integer) next = Math.max(min, Math.min(max, next));
        // An unchanged value, as at a clamped bound, causes no redraw and no listener call.
        if (next == value) return;
        value = next;
        text = integer ? Long.toString(Math.round(next)) : TextUtil.formatSpice(next, 4);
        // text and expression are replaced together, so the touch-up listener later reports the
        // same pair the knob shows.
        expression = new NumberLiteral(text, next);
        invalidate();
        if (valueChangedListener != null) valueChangedListener.onValueChanged(expression, text);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, moves included, so taps and long presses are found
        // alongside turning.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                turning = false;
                lastAngle = angleOf(event);
                if (touchDownListener != null) touchDownListener.onTouchDown();
                // Keeps a scrolling parent from taking over the gesture once the finger starts to
                // move.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isToggle) return true;
                float angle = angleOf(event);
                float delta = angle - lastAngle;
                // crossing the -180/180 line
                if (delta > 180) delta -= 360;
                else if (delta < -180) delta += 360;
                // Moves under one degree are not applied. Because lastAngle stays put, they add up
                // until the total reaches a degree.
                if (Math.abs(delta) >= 1.0f) {
                    turning = true;
                    double before = value;
                    turn(delta);
                    // lastAngle advances only when the turn took effect or pushed against the
                    // bound it is heading for. Otherwise the angle keeps building up, so a step
                    // that rounding left unchanged is retried with a larger delta. Resetting at a
                    // bound means that turning back responds at once instead of first unwinding
                    // the overshoot.
                    if (value != before || (delta < 0 && value <= min) || (delta > 0 && value >= max)) lastAngle = angle;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchUpListener != null) touchUpListener.onTouchUp(expression, text);
                turning = false;
                return true;
        }
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A title takes a band 1.5 text heights tall at the top, and the dial is centred in the
        // space below it.
        float titleHeight = title.isEmpty() ? 0.0f : paint.getTextSize() * 1.5f;
        float cx = w / 2, cy = titleHeight + (h - titleHeight) / 2;
        // Leaves a 4 dp margin, and keeps the radius at least 1 so that a tiny view still draws.
        float r = Math.max(1.0f, Math.min(w, h - titleHeight) / 2 - 4 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff606060);
        if (!title.isEmpty()) canvas.drawText(title, cx, paint.getTextSize(), paint);
        if (isToggle) {
            // The toggle track is a pill 2r wide and r tall. The thumb sits at its left or right
            // quarter.
            RectF track = new RectF(cx - r, cy - r / 2, cx + r, cy + r / 2);
            paint.setColor(checked ? 0xff4caf50 : 0xff9e9e9e);
            canvas.drawRoundRect(track, r / 2, r / 2, paint);
            paint.setColor(0xffffffff);
            canvas.drawCircle(checked ? cx + r / 2 : cx - r / 2, cy, r / 2 - 2 * density, paint);
            return;
        }
        paint.setColor(0xffd0d0d0);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xff404040);
        // The arc starts at 90 + (360 - 300) / 2 = 120 degrees, where 90 points down, so the
        // 60-degree gap is centred at the bottom.
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 90 + (360 - SWEEP) / 2, SWEEP, false, paint);
        // A fraction of 0 points at 120 degrees (lower left). A fraction of 1 points at 420, the
        // same as 60 degrees (lower right).
        double pointer = Math.toRadians(90 + (360 - SWEEP) / 2 + SWEEP * getFraction());
        canvas.drawLine(cx, cy, cx + (float) (Math.cos(pointer) * r * 0.8), cy + (float) (Math.sin(pointer) * r * 0.8), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff000000);
        // The value text sits half a radius below the centre, inside the dial.
        canvas.drawText(text, cx, cy + r / 2, paint);
    }
}
