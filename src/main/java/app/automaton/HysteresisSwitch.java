/*
 * Acts as a switch between pins 4 and 6 whose state and driven value are recomputed on each
 * evaluation from readings taken against pin 4. While the pin 5 reading is below the threshold,
 * the switch is closed. On its first step, and on each falling edge on pin 7, it emits one binary
 * digit of a stored ratio, as either the pin 8 reading or zero. Otherwise the switch is open: it
 * stores the ratio of the pin 2–3 reading to the pin 1–4 reading and drives half the pin 8
 * reading. setRange seeds the state.
 */
package app.automaton;

public class HysteresisSwitch extends Element2 implements Evaluable {
    public double threshold = 1.175D;
    public boolean state;
    public double output;
    public boolean wasHigh;
    public boolean enabled;
    public double ratio;

    public static final int[] sixPins = { 6 };
    public static final int[] fourPins = { 4 };

    /**
     * Indexed by pin number: pin 4 maps to 6 and pin 6 maps to 4, matching isConnected, and index
     * 0 is not used.
     */
    public static final int[][] pinTable = new int[][] {
            null,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            sixPins,
            NO_PINS,
            fourPins,
            NO_PINS,
            NO_PINS
    };

    @Override
    public double getMatrixValue(int pin, int digital) {
        return pin == 6 ? this.output : -this.output;
    }

    @Override
    public double getResistance(int pin, int digital) {
        // Closed at 0 ohm while the pin 5 reading is below the threshold, otherwise 1e9 ohm.
        return this.state ? 0.0D : 1.0E9D;
    }

    @Override
    public boolean isConnected(int i, int j) {
        return i == 4 && j == 6 || i == 6 && j == 4;
    }

    @Override
    public double evaluate() {
        boolean ctl1 = getPinEnergy(5, 4) < this.threshold;
        boolean high = getPinEnergy(7, 4) > this.threshold;

        if (!ctl1 && this.enabled) {
            // ratio is clamped to [0, 1]
            this.ratio = getPinEnergy(2, 3) / getPinEnergy(1, 4);
            if (this.ratio > 1.0D) {
                this.ratio = 1.0D;
            } else if (this.ratio < 0) {
                this.ratio = 0.0D;
            }
        }

        double actual;
        if (ctl1) {
            if (!this.enabled || (this.wasHigh && !high)) {
                // Doubling shifts out the next digit. A ratio of 0.75 becomes 1.5, emits the pin 8
                // reading and leaves 0.5. Doubling 0.5 gives exactly 1.0, which is not above 1, so
                // that step emits zero.
                this.ratio *= 2.0D;
                boolean overflow = false;
                if (this.ratio > 1.0D) {
                    overflow = true;
                }
                if (overflow) {
                    this.ratio -= 1.0D;
                }
                if (overflow) {
                    actual = getPinEnergy(8, 4);
                } else {
                    actual = 0.0D;
                }
            } else {
                actual = this.output;
            }
        } else {
            actual = getPinEnergy(8, 4) / 2.0D;
        }
        double delta = Math.abs(this.output - actual);
        this.output = actual;
        // A change of the pin 5 state reports a delta of at least 1 even when the output value is
        // unchanged.
        delta = Math.max(delta, ctl1 != this.state ? 1.0D : 0.0D);
        this.state = ctl1;
        this.wasHigh = high;
        // enabled keeps the previous pin 5 state, so the first low step after a high one always
        // emits a digit.
        this.enabled = ctl1;
        return delta;
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_8;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public void setRange(double time, double dt) {
        this.state = getPinEnergy(5, 4) < this.threshold;
        this.wasHigh = getPinEnergy(7, 4) > this.threshold;
        this.output = this.state ? 0.0D : getPinEnergy(8, 4) / 2.0D;
        this.enabled = true;
    }

    @Override
    public int[] getPinMap(int pin) {
        return pinTable[pin];
    }
}
