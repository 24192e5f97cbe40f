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

	double getConductance();

	void setScale(double Scale);

	void setAdmittance(Complex admittance);

	void addAdmittance(Complex admittance);
}
