/*
 * Models a fuse as a resistor whose value follows a filtered heating ratio and jumps to the blown
 * value once that ratio passes a threshold. The outer element joins its two pins to an inner
 * Resistor. step records the simulation frequency, onEvent reads the pin voltages, updates the
 * filter and rewrites the inner resistance, and setRange returns everything to the cold state. The
 * melted flag, lastRatio and filter carry state from one event to the next, and onEvent needs a
 * frequency stored by step before it can set the filter.
 */
package app.circuit.element2;

import app.automaton.ValueSource;
import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.NetworkPort;
import app.automaton.PartPin;
import circuit.element.FuseModel;
import math.filter.OnePoleFilter;

import com.taldavan.circuitsafari.SimulatorService;

public class Fuse extends AbstractTerminalElement implements EventElement, NetworkPort, ValueSource {
    public double tempCoef1, tempCoef2;
    public double ambientResistance;
    public double riseTimeConstant;
    public Resistor resistorModel;
    public OnePoleFilter filter;
    /**
     * Last filtered heating ratio; onEvent compares the next raw ratio with it to choose the time
     * constant and uses it to set the unmelted resistance.
     */
    public double lastRatio;
    public double frequency;
    public boolean melted;
    public double fallTimeConstant;
    public double resistance;
    public double width;

    public Fuse() {
        resistorModel = new Resistor(new circuit.element.Resistor());
        this.filter = new OnePoleFilter();
        resistorModel.setProperties(new circuit.element.Resistor());
        // The fuse's pins 1 and 2 are tied to the inner resistor's pins 1 and 2, so the fuse's
        // current flows through resistorModel.
        children = new CircuitElement[]{this, resistorModel};
        loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(resistorModel, 1)},
                {new PartPin(this, 2), new PartPin(resistorModel, 2)}
        };
    }

    @Override
    public void loadParameters() {
        super.loadParameters();
        // tempCoef1 receives the cold resistance, tempCoef2 the rated resistance and width the
        // current rating; fallTimeConstant takes the warmup time and riseTimeConstant the cooldown
        // time.
        FuseModel model = (FuseModel) this.node;
        width = model.currentRatingValue.numericValue;
        tempCoef1 = model.coldResistanceValue.numericValue;
        tempCoef2 = model.ratedResistanceValue.numericValue;
        ambientResistance = model.blownResistanceValue.numericValue;
        fallTimeConstant = model.warmupTimeValue.numericValue;
        riseTimeConstant = model.cooldownTimeValue.numericValue;
        updateResistance();
    }

    // An infinite blown resistance is replaced by the reciprocal of the minimum conductance, or 1e12 if that is zero.
    public final void updateResistance() {
        double ambient = ambientResistance;
        if (ambient == Double.POSITIVE_INFINITY) {
            double conductance = SimulatorService.instance.solverOptions.gmin;
            if (conductance != 0) {
                resistance = 1.0 / conductance;
                return;
            }
            ambient = 1.0E12d;
        }
        resistance = ambient;
    }

    @Override
    public Object clone() {
        Fuse copy = (Fuse) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == resistorModel)
                copy.resistorModel = (Resistor) copy.children[i];
            if (children[i] == filter)
                copy.filter = (OnePoleFilter) copy.children[i];
        }
        // If no child matched the filter, the copy would still share the original's filter state,
        // so it is given its own clone.
        if (copy.filter == filter)
            copy.filter = (OnePoleFilter) filter.clone();
        return copy;
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_2;
    }

    @Override
    public String getType() {
        return "F";
    }

    @Override
    public void setRange(double a, double b) {
        // Recomputes the blown resistance from the current solver options, clears the ratio, melt
        // flag and filter, and puts the inner resistor back at the cold resistance.
        updateResistance();
        lastRatio = 0;
        melted = false;
        filter.reset();
        resistorModel.setResistance(tempCoef1);
    }

    @Override
    public double getValue2() {
        return resistorModel.getValue2();
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void step(double hertz) {
        frequency = hertz;
    }

    @Override
    public void onEvent() {
        if (!melted) {
            double voltageDiff = getVoltage(1) - getVoltage(2);
            // Power is V squared over the inner resistor's present value.
            double dissipatedPower = voltageDiff * voltageDiff / resistorModel.getValue2();
            double extremes = (tempCoef2 - tempCoef1) / tempCoef1;
            // With cold 1 and rated 2, extremes is 1; at the rated current and a resistance of 2,
            // P is I²·2, so the raw ratio is I²·2·1/(I²·2) = 1.
            double extremes2 = (dissipatedPower * extremes) / (width * width * tempCoef2);
            // A rising ratio uses fallTimeConstant and a falling one riseTimeConstant; the filter
            // frequency is the step frequency divided by 2π times that constant.
            filter.setFrequency(frequency / (6.283185307179586d * (extremes2 > lastRatio ? fallTimeConstant : riseTimeConstant)));
            double filtered = filter.process(extremes2);
            lastRatio = filtered;
            // The test is strict, so a ratio exactly at extremes, as in the rated-current example,
            // leaves the fuse intact.
            boolean isOpen = filtered > extremes;
            // Once melted, the state stays until setRange, and onEvent does nothing in the
            // meantime.
            if (isOpen) {
                melted = true;
                resistorModel.setResistance(resistance);
            } else {
                // Resistance is cold·(1 + ratio); with the example numbers a ratio of 1 gives 2,
                // the rated resistance.
                resistorModel.setResistance((tempCoef1 * lastRatio) + tempCoef1);
            }
        }
    }
}
