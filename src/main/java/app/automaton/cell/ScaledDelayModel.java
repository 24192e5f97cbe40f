/*
 * Threshold detector that uses half the node voltage difference as its threshold and one fifth of
 * it as hysteresis.
 */
package app.automaton.cell;

public class ScaledDelayModel extends ThresholdDetector
{
	@Override
	public double getThreshold()
	{
		return (outNode.getVoltage(1) - inNode.getVoltage(1))/2;
	}

	@Override
	public double getHysteresis()
	{
		return .9*(outNode.getVoltage(1) - inNode.getVoltage(1))/4.5;
	}
}
