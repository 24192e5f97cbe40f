/*
 * Pairs a circuit element with a label and compares by value. Two instances are equal only when
 * they hold the very same element object, compared by identity, and equal labels.
 */
package app.tasks;

import app.automaton.CircuitElement;

import com.taldavan.circuitsafari.FullscreenActivity;

public class PinPart {

    public CircuitElement pin;

    public String label;

    public PinPart(FullscreenActivity activity, CircuitElement pin, String label) {
        this.pin = pin;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            // The exact class is checked, so a subclass instance is never equal to a PinPart.
            if (PinPart.class == o.getClass()) {
                PinPart pin = (PinPart) o;
                if (this.pin == pin.pin&&this.label.equals(pin.label)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // With element hash p and label hash l, the result is (41 + p) * 41 + l. A null element or
        // label throws a NullPointerException here.
        result = result * 41 + pin.hashCode();
        result = result * 41 + label.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PinPart("+pin+", "+label+")";
    }
}
