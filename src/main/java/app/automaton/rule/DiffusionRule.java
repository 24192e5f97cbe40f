package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;

/**
 * LM3914 core. Pins: 1 and 18 to 10 the LED outputs 1 to 10, 2 V-, 3 V+, 4 RLO, 5 signal, 6 RHI,
 * 7 reference out, 8 reference adjust, 9 mode, and 19 the supply sense node of the wrapper. LED k
 * is lit when the signal is above RLO + k/10 of the span to RHI; in bar mode (pin 9 above half the
 * supply) every such LED is lit, in dot mode only the highest. A lit LED sinks a current from its
 * pin into pin 2. The wrapper passes 100 times the reference current through a 1 ohm sense
 * resistor from pin 3 to pin 19, so the reference current is V(3, 19) / 100 and each LED sinks ten
 * times that.
 */
public class DiffusionRule extends Element2 implements Evaluable {
    /** Output pins of LED 1 to LED 10. */
    public static final int[] ledPins = new int[]{1, 18, 17, 16, 15, 14, 13, 12, 11, 10};
    public static final int[] pinIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19,
    };
    public static final int[] pin2Ids = {2};

    public double[] currents = new double[10];

    /**
     * LED number 0 to 9 of an output pin, or -1.
     */
    public static int ledIndex(int pin) {
        for (int i = 0; i < 10; i++) {
            if (ledPins[i] == pin)
                return i;
        }
        return -1;
    }

    @Override
    public int[] getPinMap(int pin) {
        if (pin == 0)
            return null;
        if (pin == 2)
            return ledPins;
        return ledIndex(pin) >= 0 ? pin2Ids : NO_PINS;
    }

    @Override
    public double getCurrent(int pin, int partner) {
        // The sink takes the current out of the LED pin's node and returns it at pin 2.
        if (pin == 2)
            return currents[ledIndex(partner)];
        return -currents[ledIndex(pin)];
    }

    @Override
    public double evaluate() {
        double low = getPinEnergy(4, 2);
        double span = getPinEnergy(6, 2) - low;
        double signal = getPinEnergy(5, 2);
        boolean bar = getPinEnergy(9, 2) > getPinEnergy(3, 2) / 2;
        double current = getPinEnergy(3, 19) / 100 * 10;
        int highest = -1;
        for (int i = 0; i < 10; i++) {
            if (signal > low + span * (i + 1) / 10)
                highest = i;
        }
        double maxDelta = 0;
        for (int i = 0; i < 10; i++) {
            boolean lit = bar ? i <= highest : i == highest;
            double newCurrent = lit ? current : 0;
            maxDelta = Math.max(maxDelta, Math.abs(newCurrent - currents[i]));
            currents[i] = newCurrent;
        }
        return maxDelta;
    }

    @Override
    public void setRange(double t0, double dt) {
        currents = new double[10];
    }

    @Override
    public Object clone() {
        DiffusionRule copy = (DiffusionRule) super.clone();
        copy.currents = new double[10];
        return copy;
    }

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }

    @Override
    public String getType() {
        return "U";
    }
}
