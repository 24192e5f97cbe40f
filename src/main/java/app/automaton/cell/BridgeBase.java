/*
 * Abstract bridge element that holds the low and high voltage levels its subclasses write into
 * their netlist models.
 */
package app.automaton.cell;

import app.automaton.Element2;

public abstract class BridgeBase extends Element2
{
	public double highVoltage;
	public double lowVoltage;

	public BridgeBase(double low_voltage, double high_voltage)
	{
		highVoltage = high_voltage;
		lowVoltage = low_voltage;
	}

	public abstract int getPortCount();
}
