package math.filter;

/**
 * Single-pole low-pass filter.
 *
 * Each sample updates the state as
 * state = state * decay + sample * gain,
 * where decay = exp(-2 * pi * frequency) and gain = 1 - decay.
 */
public class OnePoleFilter implements Cloneable, Filter {
    /**
     * With infinite frequency, decay = exp(-inf) = 0 and gain = 1, so the default filter passes
     * samples through unchanged.
     */
    public double frequency = Double.POSITIVE_INFINITY;
    public double gain = 1.0;
    public double decay = 0.0;
    public double state = 0.0;

    @Override
    public double process(double sample) {
        return state = state * decay + sample * gain;
    }

    @Override
    public void setFrequency(double frequency) {
        // Coefficients are recomputed only when the frequency actually changes.
        if (this.frequency != frequency) {
            this.frequency = frequency;
            updateCoefficients();
        }
    }

    @Override
    public void reset() {
        // Frequency 0 gives decay 1 and gain 0, so output holds at the cleared state of 0 until a
        // new frequency is set.
        frequency = 0.0;
        state = 0.0;
        updateCoefficients();
    }

    @Override
    public Object clone() {
        try {
            // All fields are primitives, so the shallow copy is already independent.
            return super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(); // Program execution cannot reach this point.
        }
    }

    public void updateCoefficients() {
        // Frequency is in cycles per sample. For example, 0.1 gives decay of about 0.534 and gain
        // of about 0.466.
        decay = Math.exp(-frequency * (2F * Math.PI)); // decay == pow(e, -w * dt), dt == 1
        gain = (1F - decay) * 1F; // will be [0 .. 1]
    }
}
