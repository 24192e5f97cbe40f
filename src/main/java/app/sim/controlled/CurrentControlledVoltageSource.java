/*
 * CCVS: current-controlled source built with the voltage flag false.
 */
package app.sim.controlled;

public class CurrentControlledVoltageSource extends CurrentControlledSourceBase {
	public CurrentControlledVoltageSource() {
		super(false);
	}

	public String getType() {
		return "H";
	}
}
