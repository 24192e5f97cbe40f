package app.automaton.cell;

/** Threshold at half the pin voltage difference, without hysteresis */
public class HalfDelayModel extends ThresholdDetector
{
	@Override
	public double getThreshold()
	{
		// This is half the difference, not the midpoint: pin voltages 5 and 1 give 2, not 3.
		return (outNode.getVoltage(1) - inNode.getVoltage(1))/2;
	}

	@Override
	public double getHysteresis()
	{
		return 0;
	}
}
