/*
 * Base for integer-valued element properties. Subclasses supply getValue and setValue, while this
 * class turns the value into text and parses edited text back. Once maxValue is lowered from
 * Integer.MAX_VALUE, listOptions offers the bounded range as choices.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;

public abstract class IntegerParam extends ElementProperty {
    public int minValue = 0;
    public int maxValue = Integer.MAX_VALUE;
    public boolean valid;

    public void apply(Part part, String text) {
        // Accepts base-ten text only. On failure it prints the stack trace and leaves the value
        // unchanged. It shows "Invalid integer" only when a simulator service exists and is in
        // live mode.
        try {
            setValue(part, Integer.parseInt(text));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            if (SimulatorService.instance != null && SimulatorService.instance.isLiveMode()) {
                SimulatorService.instance.showMessage("Invalid integer");
            }
        }
    }

    public IntegerParam(String label, int defaultValue, String tooltip) {
        super(label, Integer.toString(defaultValue), tooltip);
    }

    public String readText(Part part) {
        return Integer.toString(getValue(part));
    }

    public String readDisplayText(Part part) {
        return Integer.toString(getValue(part));
    }

    public List<String> listOptions(Part part) {
        ArrayList<String> choices = new ArrayList<>();
        // only a bounded range is offered as a list of choices
        if (this.maxValue != Integer.MAX_VALUE) {
            // With minValue 0 and maxValue 3 the choices are 0, 1, 2, 3. If minValue is above
            // maxValue the list stays empty.
            for (int value = this.minValue; value <= this.maxValue; value++) {
                choices.add("" + value);
            }
        }
        return choices;
    }

    public abstract int getValue(Part part);

    public abstract void setValue(Part part, int t);
}
