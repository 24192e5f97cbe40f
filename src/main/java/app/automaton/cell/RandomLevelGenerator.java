package app.automaton.cell;

import app.automaton.Node;

/**
 * RandomLevelGenerator: picks levels between a low and a high source node.
 */
public class RandomLevelGenerator {

    /** Current level in volts */
    public double level;

    /** Source used when the state is false */
    public volatile Node lowSource;

    /** Current bit state (true = high source, false = low source) */
    public boolean state;

    /** Source used when the state is true */
    public volatile Node highSource;

    /**
     * Select output source based on the given bit state.
     * @param bit_state true = use high source, false = use low
     * @return current level in volts
     */
    public double selectSource(boolean bit_state) {
        state = bit_state;
        // While level is finite, the level * 0.0 term adds nothing, so the result is the selected
        // source's voltage at index 1.
        level = (bit_state ? highSource : lowSource).getVoltage(1) * 1.0 + level * 0.0;
        return level;
    }

    /**
     * Store a new random level and a random bit state.
     * @return a further random level between the low and high source
     */
    public double pickRandomLevel() {
        // Uniform over [low, high) when high exceeds low. Example: low 0 V, high 5 V gives 0 to
        // just under 5 V. If high is below low, the range runs downward from low.
        level = lowSource.getVoltage(1) + Math.random() * (highSource.getVoltage(1) - lowSource.getVoltage(1));
        // Each state is drawn with probability one half.
        state = Math.random() >= 0.5;
        return lowSource.getVoltage(1) + Math.random() * (highSource.getVoltage(1) - lowSource.getVoltage(1));
    }

    /**
     * Same as pickRandomLevel().
     * @return a further random level between the low and high source
     */
    public double pickRandomLevelAlt() {
        // Same draws as pickRandomLevel, so both methods have the same value range.
        level = lowSource.getVoltage(1) + Math.random() * (highSource.getVoltage(1) - lowSource.getVoltage(1));
        state = Math.random() >= 0.5;
        return lowSource.getVoltage(1) + Math.random() * (highSource.getVoltage(1) - lowSource.getVoltage(1));
    }
}
