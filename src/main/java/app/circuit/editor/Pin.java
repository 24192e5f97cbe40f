/*
 * Identifies one numbered pin on a part and draws pin dots. Two pins are equal when their parts
 * are equal and their numbers match, which lets them serve as members of the HashSet nets that
 * CircuitEditor builds.
 */
package app.circuit.editor;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.circuit.parts.ElementInterface;

import app.util.PaintUtil;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;

public class Pin {
    public ElementInterface part;
    public int pinNumber;

    /**
     * Uses the circuit view's stroke width when the activity and its view exist, otherwise 4; the
     * multiply and divide by 4 cancel out.
     */
    public static float getPinRadius() {
        FullscreenActivity activity = FullscreenActivity.instance;
        if (activity != null && activity.circuitView != null) {
            PreconditionUtils.checkPaint(activity.circuitView.getPaint() != null);
            return FullscreenActivity.instance.circuitView.getPaint().getStrokeWidth() * 4.0f / 4.0f;
        }
        return 4.0f;
    }

    public Pin(ElementInterface part, int pinNumber) {
        // Keeps its own clone of the part, so later changes to the caller's object do not alter
        // this pin's identity.
        this.part = (ElementInterface) part.clone();
        this.pinNumber = pinNumber;
    }

    public static void drawPin(float x, float y, Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // The dot radius is twice the pin radius; e.g. a stroke width of 3 gives a radius of 6.
        // The paint is left in STROKE style afterwards, whatever style it had before.
        canvas.drawCircle(x, y, getPinRadius() * 0.5f * 4.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    public String getReferenceDesignator() {
        return part.getLabel();
    }

    public boolean isOnPart(ElementInterface candidate) {
        return part.equals(candidate);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || Pin.class != other.getClass()) return false;
        Pin otherPin = (Pin) other;
        return part.equals(otherPin.part) && (pinNumber == otherPin.pinNumber);
    }

    @Override
    public int hashCode() {
        // Agrees with equals as long as the part's hashCode agrees with its equals; e.g. a part
        // hash of 1 and pin 2 give 42 * 41 + 2 = 1724.
        return ((part.hashCode() + 41) * 41 + pinNumber);
    }

    @Override
    public String toString() {
        return PaintUtil.newBuilder("Pin(").append(part).append(", ").append(pinNumber).append(")").toString();
    }
}
