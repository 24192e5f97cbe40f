/*
 * Models a switch whose state follows the voltage between pins 3 and 4, read from the node
 * voltages in evaluate. State and resistance are updated as in the shared switch base.
 * getSourceName writes one of three netlists. SPICE3F5 gets a native SW switch. Other engines with
 * non-negative hysteresis get a CSW switch driven by a B source that follows the control voltage.
 * Negative hysteresis gets a PSWITCH code model with a linear ramp.
 */
package app.circuit.switches;

import app.automaton.CircuitSolver;
import app.matrix.Complex;

import com.taldavan.circuitsafari.SimulatorService;

public class VoltageControlledSwitch extends SwitchElement {
    /**
     * Control pins map to NO_PINS because this element draws no current through them.
     */
    public static int[][] nodeTable = { null, PIN_TWO, PIN_ONE, NO_PINS, NO_PINS };

    @Override public boolean isNonlinear() {
	CircuitSolver.EngineType p = SimulatorService.instance.engineType;
	return false;
    }

    @Override public double evaluate() {
	// The control value is v(pin 3) − v(pin 4). Example: threshold 2, hysteresis 0 and the switch
	// off, with 2.5 V and 0.3 V on the control pins, give vdiff 0.2 ≥ 0, so the switch turns on.
	boolean changed =
	    updateState(getPinSignal(3).node.voltage -
			getPinSignal(4).node.voltage);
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
    // Both forms emit IH/VH=0 when hysteresis is negative, which here happens only under SPICE3F5.
    if (hysteresis >= 0 || p == CircuitSolver.EngineType.SPICE3F5) {
	double r1 = onResistance, r2 = offResistance;

	// replace infinite resistances by 1/gmin (1e12 without a usable gmin)
	SimulatorService h = SimulatorService.instance;
	// Infinite values become 1/gmin, or 1e12 when there is no simulator or gmin is 0.
	if (r2 == Double.POSITIVE_INFINITY) {
	    r2 = (h == null || h.solverOptions.gmin == 0) ? 1e12 : 1/h.solverOptions.gmin;
	}
	if (r1 == Double.POSITIVE_INFINITY) {
	    r1  = (h == null || h.solverOptions.gmin == 0) ? 1e12 : 1/h.solverOptions.gmin;
	}
	if (p == CircuitSolver.EngineType.SPICE3F5) {
	    netlist = spiceName("S") +
		" " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName +
		" " + getPinSignal(3).node.netName + // switch actuator
		" " + getPinSignal(4).node.netName +
		" S" + sfx + ((initiallyOn) ? " on" : " off");
	    netlist += "\n.model S" + sfx + " SW" +
		" VT=" + threshold + " VH=" + ( (hysteresis < 0) ? 0 : hysteresis ) +
		" RON=" + r1 + " ROFF=" + r2;
	} else {
	    // current switch driven by a B source that follows the control voltage
	    String internalNode = spiceName("S") + "_INTERNAL_1";
	    String controlVoltage = "v(" + getPinSignal(3).node.netName + ", " + getPinSignal(4).node.netName + ")";
	    // The B source drives a current of −v(3,4) from the internal node to ground, so the 0 V
	    // sensing source carries a current equal to v(3,4). The CSW then compares IT and IH
	    // against the control voltage's value.
	    netlist = spiceName("B") + " " + internalNode + " 0 I={-" + controlVoltage + "}\n" +
		spiceName("W") + " " + getPinSignal(1).node.netName + " "+ getPinSignal(2).node.netName +
		" " + spiceName("V") + " W" + sfx + ((initiallyOn) ? " on" : " off") + "\n" +
		spiceName("V") +
		" " + internalNode + // switch actuator
		" " + 0 + " 0\n";
	    netlist += ".model W" + sfx + " CSW IT=" + threshold +
		" IH=" + ( (hysteresis < 0) ? 0 : hysteresis ) +
		" RON=" + r1 + " ROFF=" + r2;
	}
    } else {
	// negative hysteresis: PSWITCH subcircuit with a linear control ramp
	String param;
	// Example: threshold 1 and hysteresis -0.5 give CNTL_ON 1.5 and CNTL_OFF 0.5.
	String cntlOn = "" + (threshold-hysteresis), cntlOff = "" + (threshold+hysteresis);

	// The control is mirrored to 2·threshold − v(3,4) and R_ON and R_OFF are swapped, so the
	// higher control voltage still selects onResistance.
	if (offResistance < onResistance) {
	    String internalNode = spiceName("S") + "_INTERNAL_1";
	    String controlVoltage = "v(" + getPinSignal(3).node.netName + ", " + getPinSignal(4).node.netName + ")";
	    netlist =
		spiceName("B") + " " + internalNode + " 0 V={(" + (threshold+threshold) + "-" + controlVoltage + ")}\n" +
		spiceName("A") + " %v " + internalNode + " %gd " + getPinSignal(1).node.netName + " "+ getPinSignal(2).node.netName + " S" + sfx + "\n";
	    param = (Double.isInfinite(onResistance) ? "" : " R_OFF=" + onResistance) +
		(Double.isInfinite(offResistance) ? "" : " R_ON=" + offResistance);
	} else {
	    // The differential voltage input reads pins 3 and 4 directly, so no internal node is
	    // needed.
	    netlist =
		spiceName("A") + " %vd " + getPinSignal(3).node.netName + " " + getPinSignal(4).node.netName + " %gd " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " S" + sfx + "\n";
	    param = (Double.isInfinite(offResistance) ? "" : " R_OFF=" + offResistance) +
		(Double.isInfinite(onResistance) ? "" : " R_ON=" + onResistance);
	}

	// Both PSWITCH branches refer to this same S-prefixed model name.
	String cntlVal = ".model S" + sfx + " PSWITCH CNTL_OFF=" + cntlOff + " CNTL_ON=" + cntlOn + param;
	netlist += cntlVal + " LOG=TRUE";
    }
    return netlist;
}

/**
 * Returns the same resistance for every pin and port.
 */
@Override public double getResistance(int n, int port) {
    return resistance;
}

@Override public double getSignedValue(int n) {
    if (n == 3 || n == 4) {
	// The control pins carry no current, so they report zero.
	return 0.;
    }
    return (n == 1) ? lastFlux : -lastFlux;
}

@Override public boolean isConnected(int n, int port) {
    // Every pin counts as open at infinite resistance, including the control pins.
    return resistance != Double.POSITIVE_INFINITY;
}

@Override public Complex getComplexValueAt(int n) {
    if (n == 3 || n == 4) {
	return Complex.ZERO;
    }
    return Complex.ONE.divideByReal(resistance);
}

/**
 * No-ops, since the control value is read from the node voltages in evaluate.
 */
@Override public void setControlCurrent(double i) {}
@Override public void setControlValue(Complex value) {}
@Override public String getType() { return "S"; }
@Override public int[] getPinMap(int n) { return nodeTable[n]; }
}
