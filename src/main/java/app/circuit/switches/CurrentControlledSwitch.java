/*
 * Models a switch whose state follows a control current supplied from outside through
 * setControlCurrent. Each evaluate call passes that current to updateState, recomputes the
 * resistance, and asks the simulator for an update when the state changes sign. getSourceName
 * writes a SPICE netlist for this switch. It uses a built-in CSW switch with a zero-volt sensing
 * source when hysteresis is non-negative or the engine is SPICE3F5, and a PSWITCH code model with
 * a linear control ramp otherwise. Pins 1 and 2 form the switched path and pins 3 and 4 the
 * control path.
 */
package app.circuit.switches;

import app.automaton.CircuitSolver;
import app.matrix.Complex;

import com.taldavan.circuitsafari.SimulatorService;

public class CurrentControlledSwitch extends SwitchElement {
    /**
     * Indexed by pin number with index 0 unused, and the two pins of each pair are swapped: pin 1
     * maps to PIN_TWO and pin 3 maps to PIN_FOUR.
     */
    public static int[][] nodeTable = { null, PIN_TWO, PIN_ONE, PIN_FOUR, PIN_THREE };

    public double controlCurrent;
    public Complex controlValue = Complex.ZERO;

    @Override public boolean isNonlinear() {
	CircuitSolver.EngineType p = SimulatorService.instance.engineType;
	return false;
    }

    @Override public double evaluate() {
	// Example: with threshold 1, hysteresis 0.2 and the switch off, a current of 1.1 gives vdiff
	// 0.1 < 0.2, so the switch stays off and evaluate returns 0.0; a current of 1.3 turns it on
	// and evaluate returns 1.0.
	boolean changed = updateState(controlCurrent);
	// Called even without a sign change, because with negative hysteresis the state moves
	// continuously along a ramp.
	updateResistance();
	if (changed) {
	    SimulatorService.instance.requestUpdate();
	}
	return changed ? 1.0 : 0.0;
    }

    @Override public String getSubcircuitName() {
	CircuitSolver.EngineType p = SimulatorService.instance.engineType;
	return null;
    }

    @Override public String getSourceName() {
	CircuitSolver.EngineType p = SimulatorService.instance.engineType;
	String sfx = nextName();
	String netlist;

	// SPICE3F5 always gets the CSW form; for negative hysteresis this writes IH=0.
	if (hysteresis >= 0 || p == CircuitSolver.EngineType.SPICE3F5) {
	    // built-in current switch model
	    double r1 = onResistance, r2 = offResistance;

	    // replace infinite resistances by 1/gmin (1e12 without a usable gmin)
	    SimulatorService h = SimulatorService.instance;
	    // Example: with gmin 1e-12 an infinite off resistance becomes 1e12; with gmin 0 it also
	    // becomes 1e12.
	    if (r2 == Double.POSITIVE_INFINITY) {
		r2 = (h == null || h.solverOptions.gmin == 0) ? 1e12 : 1/h.solverOptions.gmin;
	    }
	    if (r1 == Double.POSITIVE_INFINITY) {
		r1  = (h == null || h.solverOptions.gmin == 0) ? 1e12 : 1/h.solverOptions.gmin;
	    }
	    // Three lines: the W switch naming the V source as its sensor, a 0 V source from pin 3 to
	    // pin 4 carrying the control current, and the CSW model.
	    netlist = spiceName("W") +
		" " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName +
		" " + spiceName("V") + " W" + sfx + ((initiallyOn) ? " on" : " off") + "\n" +
		spiceName("V") +
		" " + getPinSignal(3).node.netName + // switch actuator
		" " + getPinSignal(4).node.netName + " 0\n" +
		".model W" + sfx + " CSW IT=" + threshold +
		" IH=" + ( (hysteresis < 0) ? 0 : hysteresis ) +
		" RON=" + r1 + " ROFF=" + r2;
	} else {
	    // negative hysteresis: PSWITCH subcircuit with a linear control ramp
	    String internalNode = spiceName("W") + "_INTERNAL_1";
	    String model;
	    String param;
	    // This matches updateState's ramp. Example: threshold 1 and hysteresis -0.5 give CNTL_ON
	    // 1.5 and CNTL_OFF 0.5, where the state is +1 and -1.
	    String cntlOn = "" + (threshold-hysteresis), cntlOff = "" + (threshold+hysteresis);

	    // To get a lower off resistance, the control is mirrored about the threshold: the B source
	    // outputs 2·threshold − I. R_ON and R_OFF are swapped to match, so with threshold 1, a
	    // current of 1.5 becomes 0.5 and still yields onResistance.
	    if (offResistance < onResistance) {
		// the control current is sensed by a voltage source and inverted by a B source
		spiceName("W");
		String sourceB = spiceName("B");
		String sourceA = spiceName("A");
		String sourceV = spiceName("V");
		netlist =
		    sourceV + " " + getPinSignal(3).node.netName + " " + getPinSignal(4).node.netName + " 0\n" +
		    sourceB + " " + internalNode + " 0 V={(" + (threshold+threshold) + "-I(" + sourceV + "))}\n" +
		    sourceA + " %v " + internalNode + " %gd " + getPinSignal(1).node.netName + " "+ getPinSignal(2).node.netName + " S" + sfx + "\n";
		model = "S";
		// An infinite resistance is left out of the parameter list.
		param = (Double.isInfinite(onResistance) ? "" : " R_OFF=" + onResistance) +
		    (Double.isInfinite(offResistance) ? "" : " R_ON=" + offResistance);
	    } else {
		// The current input reads the internal node against pin 4, and the 0 V source in series
		// from pin 3 to the internal node carries the control current.
		netlist =
		    spiceName("A") + " %id " + internalNode + " " + getPinSignal(4).node.netName + " %gd " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " W" + sfx + "\n" +
		    spiceName("V") + " " + getPinSignal(3).node.netName + // switch actuator
		    " " + internalNode + " 0\n";
		model = "W";
		param = (Double.isInfinite(offResistance) ? "" : " R_OFF=" + offResistance) +
		    (Double.isInfinite(onResistance) ? "" : " R_ON=" + onResistance);
	    }

	    String cntlVal = ".model " + model + sfx + " PSWITCH CNTL_OFF=" + cntlOff + " CNTL_ON=" + cntlOn + param;
	    // LOG=TRUE is added in both branches.
	    netlist += cntlVal + " LOG=TRUE";
	}
	return netlist;
    }

    /**
     * Only the switched pins have a resistance; the control pins report 0.
     */
    @Override public double getResistance(int n, int port) {
	return (n <= 2) ? resistance : 0;
    }

    @Override public double getSignedValue(int n) {
	if (n == 3 || n == 4) {
	    // The control pins report the control current with opposite signs; pins 1 and 2 report the
	    // flux stored by the last onEvent.
	    return (n == 3) ? controlCurrent : -controlCurrent;
	}
	return (n == 1) ? lastFlux : -lastFlux;
    }

    @Override public boolean isConnected(int n, int port) {
	// The control pins always count as connected; the switched pins count as open only at infinite
	// resistance.
	return (n > 2) || resistance != Double.POSITIVE_INFINITY;
    }

    @Override public Complex getComplexValueAt(int n) {
	if (n == 3 || n == 4) {
	    return (n == 3) ? controlValue : Complex.ZERO.subtract(controlValue);
	}
	// Admittance of the switched path, as 1/resistance.
	return Complex.ONE.divideByReal(resistance);
    }

    @Override public void setControlCurrent(double i) { controlCurrent = i; }
    @Override public void setControlValue(Complex value) { controlValue = value; }
    @Override public String getType() { return "W"; }
    @Override public int[] getPinMap(int n) { return nodeTable[n]; }
}
