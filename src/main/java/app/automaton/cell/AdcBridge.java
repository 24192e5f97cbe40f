/*
 * Single-port analog-to-digital bridge that writes an XSPICE adc_bridge instance and its .model
 * line, with input thresholds taken from the voltages given at construction.
 */
package app.automaton.cell;

public class AdcBridge extends BridgeBase
{
	public static int count;
	
	
	public AdcBridge(double low_voltage, double high_voltage)
	{
		super(low_voltage, high_voltage);
		
		// The shared counter numbers each new bridge, so the first one is named ADC_BRIDGE_1.
		displayName = "ADC_BRIDGE_"+(++count);
	}
	
	
	@Override
	public int getPortCount()
	{
		return 1;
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
		return i == 2 ? DigitalState.DIGITAL_OUTPUT : DigitalState.ANALOG;
	}
	
	@Override
	public String getSourceName()
	{
		// The thresholds sit at one third and two thirds of the range: low 0 and high 5 give
		// in_low 1.666… and in_high 3.333….
		return spiceName("A") +
			" [" + getPinSignal(1).node.netName + "]" +
			" [" + getPinSignal(2).node.netName + "]" +
			' ' + getLabel() +
			'\n' +
			".model " + getLabel() + " adc_bridge" +
					" in_low=" + ((highVoltage + 2*lowVoltage)/3) +
					" in_high=" + ((2*highVoltage + lowVoltage)/3) +
					" rise_delay="+1e-9+
					" fall_delay="+1e-9;
	}
}
