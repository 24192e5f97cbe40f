/*
 * VCVS: voltage-controlled source built with the voltage flag false.
 */
package app.sim.controlled;

public class VoltageControlledVoltageSource extends VoltageControlledSourceBase {
	public VoltageControlledVoltageSource() {
		super(false);
	}

	public String getType() {
		return "E";
	}
}
