package app.automaton;

import app.matrix.Complex;

/**
 * An element whose admittance depends on frequency.
 */
public interface AcElement extends CircuitElement, Component {
	/**
	 * Sets the frequency at which the admittance applies.
	 */
	void setFrequency(double Freq);

	Complex getAdmittance();

	double getBranchCurrent();

	void setScale(double Scale);

	void setAdmittance(Complex admittance);

	void addAdmittance(Complex admittance);

	/**
	 * Probe values the simulation run records and replays. The element's current is its
	 * branch current (getBranchCurrent, set by setScale) and its phasor current the admittance
	 * value (getAdmittance, set by setAdmittance).
	 */
	default double getCurrent() {
		return getBranchCurrent();
	}

	default void setCurrent(double current) {
		setScale(current);
	}

	default Complex getPhasorCurrent() {
		return getAdmittance();
	}

	default void setPhasorCurrent(Complex current) {
		setAdmittance(current);
	}

	/**
	 * Voltage across pins 1 and 2 as recorded by the run. Only meters (BaseMeter) keep it.
	 */
	default void setVoltage(double voltage) {
	}

	default void setPhasorVoltage(Complex voltage) {
	}
}
