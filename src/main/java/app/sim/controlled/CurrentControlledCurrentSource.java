/*
 * CCCS: current-controlled source built with the voltage flag true.
 */
package app.sim.controlled;

public class CurrentControlledCurrentSource extends CurrentControlledSourceBase {
	public CurrentControlledCurrentSource() {
		super(true);
	}

	public String getType() {
		return "F";
	}
}
