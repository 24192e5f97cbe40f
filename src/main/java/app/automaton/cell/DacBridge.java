/*
 * Two-port digital-to-analog bridge that writes an XSPICE dac_bridge instance and its .model line,
 * with output levels taken from the voltages given at construction.
 */
package app.automaton.cell;

import app.automaton.SignalSource;
import app.matrix.Complex;

public class DacBridge extends BridgeBase implements SignalSource
{
	public static int count;

	public DacBridge(double low_voltage, double high_voltage)
	{
		super(low_voltage, high_voltage);
		// The shared counter numbers each new bridge, so the first one is DAC_BRIDGE_1.
		displayName = "DAC_BRIDGE_"+(++count);
	}
	@Override
	public int getPortCount()
	{
		return 2;
	}

	@Override
	public Object clone()
	{
		throw new AssertionError(); // Not expected to be called
	}

	@Override
	public String getType()
	{
		return "U";
	}

	@Override
	public int[] getPinMap(final int i)
	{
		return NO_PINS;
	}

	@Override
	public DigitalState getPinBounds(final int i)
	{
		return i == 2 ? DigitalState.ANALOG : DigitalState.DIGITAL_INPUT;
	}

	@Override
	public String getSourceName()
	{
		// out_undef is the midpoint of the two levels: low 0 and high 3.3 give 1.65.
		return spiceName("A") +
			" [" + getPinSignal(1).node.netName + "]" +
			" [" + getPinSignal(2).node.netName + "]" +
			' ' + getLabel() +
			'\n' +
			".model " + getLabel() + " dac_bridge" +
					" out_low=" + lowVoltage +
					" out_high=" + highVoltage +
					" out_undef=" + ((highVoltage + lowVoltage)/2) +
					" t_rise="+1e-9+
					" t_fall="+1e-9;
	}

	@Override
	public void setInput(double v) {

	}

	@Override
	public void addListener(Complex c) {

	}
}
