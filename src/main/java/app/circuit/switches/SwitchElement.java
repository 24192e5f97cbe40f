package app.circuit.switches;

import app.automaton.CircuitSolver;
import app.automaton.Component;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.Evaluable;
import app.matrix.Complex;
import circuit.element.SwitchModel;
import circuit.element.SwitchedSemiconductor;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * Base for the voltage- and current-controlled switches. The state is +1 for on and -1 for off, or
 * any value on a linear ramp when hysteresis is negative. Resistance follows from the state.
 */
abstract public class SwitchElement extends Element2 implements Evaluable,
	Component, ConductionRatio, EventElement {
    public volatile double threshold;
    public volatile double hysteresis;
    public volatile double onResistance;
    public volatile double offResistance;
    public boolean initiallyOn;
    public double resistance;
    public double oldResistance;
    public double lastResistance;
    public double lastFlux;
    public double flux;
    /**
     * Starts at -1, so a switch counts as off until setRange or updateState sets it.
     */
    public volatile double state = -1;

    @Override public void loadParameters() {
	SwitchedSemiconductor part = (SwitchedSemiconductor) this.node;
	SwitchModel model = (SwitchModel) part.model;
	threshold     = model.thresholdParam    .numericValue;
	hysteresis    = model.hysteresisParam   .numericValue;
	onResistance  = model.onResistanceParam .numericValue;
	updateResistance();
	offResistance = model.offResistanceParam.numericValue;
	updateResistance();
	initiallyOn = part.initiallySwitched.enabled;
    }

    /**
     * Update switch state (+1 on, -1 off, or a linear ramp for negative hysteresis).
     * Returns true if the switch state changed from on->off or off->on.
     */
    public boolean updateState(double controlValue) {
	double newState;
	double hyster = hysteresis;
	double vdiff = controlValue - threshold;

	// check for hysteresis
	if (hyster >= 0.0) {
	    //      /RAMP-WITH-HYSTERESIS---------------------------------*/
	    // The purpose of a switch with hysteresis it to prevent the
	    // switch (the output) from rapidly switching states due to a
	    // small perturbation in the input.  A switch with hysteresis
	    // can be either "up" or "down", depending on what its input
	    // has been doing recently.  If the input is below a certain
	    // threshold, then the output is "down"; if the input is above
	    // a certain threshold, the output is "up".  But between the
	    // two, the output remembers the previous output value.

	    // if previously on, the input must drop below threshold - hysteresis
	    // before it turns off
	    if (state >= 0.0) {
		// Once on, the threshold moves down: with threshold 1 and hysteresis 0.2 the switch turns
		// on at 1.2 and stays on until the input falls below 0.8.
		hyster = -hyster;
	    }

	    if (vdiff >= hyster) {
		// input is at or above the active threshold, so output is now "on"
		newState = 1;
	    } else {
		// input is below the active threshold, so output is now "off"
		newState = -1;
	    }
	} else {
	    //      /RAMP-WITH-NEGATIVE-HYSTERESIS------------------------*/
	    // A switch with negative hysteresis is one in which the
	    // output is a purely linear function of the input.

	    // compute output from input
	    newState = vdiff / -hyster;
	}
	// A state of exactly 0 counts as on. Only sign crossings count as a change, so ramp movement
	// within one side is not reported.
	boolean changed = (state >= 0) != (newState >= 0);
	state = newState;
	return changed;
    }

    public void updateResistance() {
	double roff = offResistance, ron = onResistance;
	SimulatorService h = SimulatorService.instance;
	CircuitSolver.EngineType p = h == null ? null : h.engineType;
	// replace infinite resistances by 1/gmin (1e12 without a usable gmin)
	if (h == null || p == CircuitSolver.EngineType.TALDAVAN || p == CircuitSolver.EngineType.NGSPICE) {
	    if (roff == Double.POSITIVE_INFINITY) {
		roff = (h == null || h.solverOptions.gmin == 0) ? 1e12 : 1/h.solverOptions.gmin;
	    }
	    if (ron == Double.POSITIVE_INFINITY) {
		ron  = (h == null || h.solverOptions.gmin == 0) ? 1e12 : 1/h.solverOptions.gmin;
	    }
	}
	// check if both resistances are non-zero and non-infinite
	if (ron != 0 && ron != Double.POSITIVE_INFINITY && roff != 0 && roff != Double.POSITIVE_INFINITY) {
	    // resistance changes exponentially between on and off based on state
	    double x = .5*(1-state);
	    resistance = ron*Math.exp(x*Math.log(roff/ron));

	    // clamp resistance between roff/ron
	    double rmin = Math.min(roff, ron), rmax = Math.max(roff, ron);
	    if (resistance < rmin) {
		resistance = rmin;
	    } else if (resistance > rmax) {
		resistance = rmax;
	    }
	} else {
	    // just switch between the two resistance values
	    resistance = (state >= 0) ? ron : roff;
	}
    }

    @Override public int[] getPinIndexes() { return PINS_4; }

    /** Name of the subcircuit the netlist line refers to, or null for a plain switch device. */
    public abstract String getSubcircuitName();

    /** The sensed control current (current-controlled switch), scalar and phasor. */
    public abstract void setControlCurrent(double i);

    public abstract void setControlValue(Complex value);

    @Override public void setRange(double t, double stepSize) {
	state = initiallyOn ? 1 : -1;
	updateResistance();
	// Seeds the history, so the first onEvent has a prior resistance to shift into
	// oldResistance.
	lastResistance = resistance;
	flux = 0.0;
    }

    @Override public double getRatio() {
	// Maps state -1..1 onto 0..1. The clamp covers ramp states outside that range.
	double ratio = (state+1)/2;
	return ratio < 0 ? 0 : (ratio > 1 ? 1 : ratio);
    }

    // shift the resistance and flux history
    @Override public void onEvent() {
	// The order matters: oldResistance must take lastResistance before it is overwritten, and
	// lastFlux must take flux before it is recomputed.
	oldResistance = lastResistance;
	lastResistance = resistance;
	lastFlux = flux;
	flux = getPinEnergy(1, 2)/oldResistance;
    }
}
