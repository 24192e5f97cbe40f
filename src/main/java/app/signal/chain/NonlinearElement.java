/*
 * Computes a piecewise conductance and current for a three-pin element from signed pin readings.
 * refreshChanged reads the pins, picks one of three regions (below threshold, above breakdown, or
 * in between), computes candidate conductance, current and midpoint values, and sets result to
 * their relative change against the last committed values. commit then copies those candidates
 * into the committed fields and pushes them into the shared stateStore, circuitContext and
 * solverState objects; setRange resets that committed state before a run. The polarity flag, fixed
 * by the subclasses, multiplies every pin reading and the threshold, so one body serves both
 * orientations.
 */
package app.signal.chain;

import app.automaton.Element2;
import app.automaton.VoltageSource;
import app.sim.controlled.VoltageControlledSourceBase;
import circuit.element2.StatefulElement;
import app.circuit.element2.Switch;

public abstract class NonlinearElement extends AbstractChainStage {
    public VoltageControlledSourceBase stateStore;
    /**
     * Region flags as of the last commit; refreshChanged sets changed when the new belowThreshold
     * or aboveBreakdown differs from them.
     */
    public boolean lastOn;
    public boolean lastSaturated;
    /**
     * Conductance from the last commit. refreshChanged measures relative change against it,
     * getResistance returns it plus 0.001, and setRange starts it at 1.0E12.
     */
    public double referenceValue;
    /**
     * Current from the last commit. It is zero right after setRange, which makes the next
     * refreshChanged report Double.MAX_VALUE whenever powerFlow is nonzero.
     */
    public double referenceSecondary;
    public boolean polarity;
    /**
     * Committed voltageValue; getVoltage reports how far the live reading has drifted from it.
     */
    public double lastPower;
    public boolean aboveBreakdown;
    public boolean belowThreshold;
    /**
     * Direction found by the latest refreshChanged. commit writes it to solverState.closed, which
     * then holds the committed direction.
     */
    public boolean reversed2;
    public double nominalStep;
    public double scale;
    /**
     * Stored with the polarity sign already applied by setThreshold.
     */
    public volatile double threshold;
    public double conductance;
    public double currentValue;
    public double voltageValue;
    public double midpoint;
    public double preferredStep;
    public VoltageSource circuitContext;
    public Switch solverState;
    /**
     * NaN means unset; refreshChanged then falls through to the next step source, or to 1.0E-4.
     */
    public double defaultStep = Double.NaN;
    public double timeStep2;
    public volatile double idealFactor;
    public static final int[] SINGLE_PIN_TERMS = {1};
    public static final int[] SECOND_PIN_TERMS = {3};
    /**
     * Indexed by pin number in getPinMap. Slot 0 is null, and pin 2 uses the shared
     * Element2.PIN_TWO table.
     */
    public static final int[][] PIN_TERM_TABLE = {null, SECOND_PIN_TERMS, Element2.PIN_TWO, SINGLE_PIN_TERMS};

    @Override
    public void setRange(double time, double timeStep) {
        // Resets both the pushed outputs and the committed baselines, so the first refreshChanged
        // of a run compares against a 1.0E12 conductance, a zero current and a below-threshold,
        // unsaturated region.
        stateStore.setControlValue(0.0);
        solverState.closed = false;
        referenceValue = 1.0E12;
        referenceSecondary = 0.0;
        lastOn = true;
        lastSaturated = false;
        lastPower = 0.0;
    }

    @Override
    public void commit() {
        // Publishes the candidates from the last refreshChanged. It has to come after that call,
        // because it only copies fields that refreshChanged fills in.
        circuitContext.level = midpoint;
        stateStore.setControlValue(currentValue);
        solverState.closed = reversed2;
        lastOn = belowThreshold;
        lastSaturated = aboveBreakdown;
        referenceValue = conductance;
        referenceSecondary = currentValue;
        lastPower = voltageValue;
    }

    @Override
    public void refreshChanged() {
        // Example: with timeStep2 NaN and defaultStep 2.0E-5, step is 2.0E-5. If nominalStep and
        // preferredStep are both NaN, rate falls back to 1.0E-4, so rate / step is 5.
        double step = !Double.isNaN(timeStep2) ? timeStep2 : (!Double.isNaN(defaultStep) ? defaultStep : 1.0E-4);
        double rate = !Double.isNaN(nominalStep) ? nominalStep : (!Double.isNaN(preferredStep) ? preferredStep : 1.0E-4);
        double acceptanceFactor = 0.5;
        double dynamicThreshold = polarity ? 1 : -1;
        double powerFlow = dynamicThreshold * getPinEnergy(1, 3);
        // A negative flow means the element is driven in reverse, so measure against pin 1 instead of pin 3
        boolean flipped = powerFlow < 0.0;
        if (!flipped) {
            voltageValue = (double)(polarity ? 1 : -1) * getPinEnergy(2, 3);
        } else {
            voltageValue = (double)(polarity ? 1 : -1) * getPinEnergy(2, 1);
            powerFlow = -powerFlow;
        }

        // Example with threshold 0.7 and voltageValue 2.0: powerFlow 1.5 reaches the overdrive of
        // 1.3 and selects the breakdown branch, while powerFlow 1.0 selects the middle branch. A
        // voltageValue of 0.5 takes the off branch.
        belowThreshold = voltageValue < threshold;
        if (belowThreshold) {
            aboveBreakdown = false;
            // Off region: a very large conductance with zero current. result 0 reports no change,
            // so the relative-change check further down is skipped.
            conductance = 1.0E12;
            currentValue = 0.0;
            result = 0.0;
        } else {
            aboveBreakdown = powerFlow >= voltageValue - threshold;
            double acceptanceDivisor;
            double deltaF;
            double v2;
            double factor;
            if (aboveBreakdown) {
                // Current grows with the overdrive voltageValue - threshold, scaled by scale *
                // rate / step and by the gain 1 + idealFactor * powerFlow.
                factor = scale * rate / step;
                deltaF = threshold;
                acceptanceDivisor = (voltageValue - deltaF) * factor;
                v2 = powerFlow * idealFactor + 1.0;
                currentValue = v2 * acceptanceDivisor;
                factor = (voltageValue + deltaF) / 2.0;
                v2 = idealFactor * voltageValue;
                // midpoint is the mean of voltageValue and threshold, pulled toward voltageValue
                // by the weight idealFactor * powerFlow. With idealFactor 0 it is just
                // (voltageValue + threshold) / 2.
                midpoint = (v2 * powerFlow + factor) / (idealFactor * powerFlow + 1.0);
                factor = scale * acceptanceFactor * rate / step * idealFactor;
                factor *= Math.pow(voltageValue - deltaF, 2.0);
                // The added 1.0E-12 avoids a division by zero when idealFactor or the overdrive is
                // zero; in that case conductance comes out as 1.0E12.
                conductance = 1.0 / (factor + 1.0E-12);
                if (flipped) {
                    // Current is computed for the unflipped orientation and negated when the
                    // reading was taken against pin 1.
                    currentValue = -currentValue;
                }
            } else {
                // When flipped, powerFlow was negated above, so it is non-negative here.
                if (powerFlow < 0.0) {
                    throw new AssertionError();
                }

                // Current is proportional to powerFlow here rather than to the overdrive, with the
                // same 1 + idealFactor * powerFlow gain.
                factor = scale * rate / step * powerFlow;
                v2 = idealFactor * powerFlow + 1.0;
                currentValue = v2 * factor;
                factor = idealFactor * 2.0 * voltageValue - idealFactor * threshold - acceptanceFactor;
                v2 = factor * powerFlow + voltageValue;
                midpoint = (v2 - idealFactor * Math.pow(powerFlow, 2.0)) / (idealFactor * powerFlow + 1.0);
                factor = 1.0 / (scale * rate / step);
                deltaF = voltageValue - threshold - powerFlow;
                acceptanceDivisor = (voltageValue - threshold) * (idealFactor * 2.0) * powerFlow;
                deltaF += acceptanceDivisor;
                v2 = idealFactor * 1.5;
                double squareTerm = v2 * Math.pow(powerFlow, 2.0);
                // Conductance is 1 / (scale * rate / step), divided by (voltageValue - threshold -
                // powerFlow) + 2 * idealFactor * (voltageValue - threshold) * powerFlow - 1.5 *
                // idealFactor * powerFlow squared.
                conductance = factor / (deltaF - squareTerm);

                if (flipped) {
                    currentValue = -currentValue;
                }
            }

            // result is the larger relative change of conductance and current against the
            // committed baselines. Example: baselines 100 and 2 with new values 90 and 2.5 give
            // max(0.1, 0.25) = 0.25. A zero baseline yields Double.MAX_VALUE instead of a division
            // by zero, except that a zero current baseline with zero powerFlow compares
            // conductance only.
            if (referenceValue == 0.0) {
                result = Double.MAX_VALUE;
            } else if (referenceSecondary == 0.0) {
                if (powerFlow != 0.0) {
                    result = Double.MAX_VALUE;
                } else {
                    result = Math.abs((referenceValue - conductance) / referenceValue);
                }
            } else {
                factor = Math.abs((referenceValue - conductance) / referenceValue);
                double theta = referenceSecondary;
                result = Math.max(factor, Math.abs((theta - currentValue) / referenceSecondary));
            }
        }

        reversed2 = flipped;
        // changed is true when the region or the direction differs from what was last committed;
        // solverState.closed carries that committed direction.
        changed = lastOn != belowThreshold || lastSaturated != aboveBreakdown || solverState.closed != flipped;
    }

    @Override
    public double getCurrent(int pin1, int pin2) {
        return getResistance(pin1, pin2);
    }

    @Override
    public double getResistance(int pin1, int pin2) {
        // Short and open modes replace the committed conductance with fixed values; otherwise the
        // committed value plus 0.001 is returned.
        if (mode == StatefulElement.Mode.SHORT_CIRCUIT) {
            return 0.001;
        }
        if (mode == StatefulElement.Mode.OPEN_CIRCUIT) {
            return 1.000000000000001E12;
        }
        return referenceValue + 0.001;
    }

    @Override
    public double getMatrixValue(int pin1, int pin2) {
        if (mode != StatefulElement.Mode.NORMAL) {
            return 0.0;
        } else if (pin1 == 1 && pin2 == 3) {
            return polarity ? -0.0 : 0.0;
        } else {
            return pin1 == 3 && pin2 == 1 && !polarity ? -0.0 : 0.0;
        }
    }

    @Override
    public boolean isConnected(int pin1, int pin2) {
        return true;
    }

    @Override
    public double getVoltage() {
        // Overwrites voltageValue with the pin 2 to 3 reading whatever the direction, and returns
        // 100 minus its distance from the committed lastPower, so an unchanged reading gives 100.
        double signVar = polarity ? 1 : -1;
        voltageValue = signVar * getPinEnergy(2, 3);
        return 100.0 - Math.abs(voltageValue - lastPower);
    }

    public void setThreshold(double value) {
        // Example: setThreshold(0.7) stores 0.7 with polarity true and -0.7 with polarity false,
        // matching the sign applied to every pin reading.
        threshold = polarity ? value : -value;
    }

    public NonlinearElement(VoltageControlledSourceBase stateStore, VoltageSource circuitContext, Switch solverState, boolean polarity) {
        // NaN marks these steps as unset, so refreshChanged uses its fallbacks until they are
        // assigned.
        preferredStep = Double.NaN;
        timeStep2 = Double.NaN;
        nominalStep = Double.NaN;
        this.polarity = polarity;
        this.stateStore = stateStore;
        this.circuitContext = circuitContext;
        this.solverState = solverState;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_3;
    }

    @Override
    public int[] getPinMap(int pin) {
        // Valid for pins 0 to 3. Pin 0 maps to null, and any larger pin throws
        // ArrayIndexOutOfBoundsException.
        return PIN_TERM_TABLE[pin];
    }
}
