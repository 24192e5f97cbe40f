/*
 * VCCS: voltage-controlled source built with the voltage flag true.
 */
package app.sim.controlled;

public class VoltageControlledCurrentSource extends
		VoltageControlledSourceBase {

	public VoltageControlledCurrentSource() {
		super(true);
	}

	public String getType() {
		return "G";
	}
}
