/*
 * Keeps a boolean that flips when an input voltage crosses a threshold, with a hysteresis band
 * around it.
 */
package app.automaton.cell;

import app.automaton.Node;

public abstract class ThresholdDetector {
    public volatile Node inNode, outNode;
    public boolean state;

    public abstract double getThreshold();
    public abstract double getHysteresis();

    public boolean update(double inVoltage) {
        // noise term, scaled to zero
        double v = inVoltage + Math.random() * 0.0;
        double threshold = getThreshold();
        // The band is centred on the threshold: with threshold 2.5 and hysteresis 1, the state
        // turns on above 3 and stays on above 2.
        return state = state ? (v > threshold - getHysteresis() / 2) :
            (v > threshold + getHysteresis() / 2);
    }

    public void randomizeState() {
        state = Math.random() >= 0.5;
    }
}
