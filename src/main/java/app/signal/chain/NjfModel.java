/*
 * Builds an n-type JFET by creating the channel as a PolarNonlinearElement tied to the base
 * class's chargeModel, diodeModel and noiseSource, and by wiring every inner element into nets.
 */
package app.signal.chain;

import app.automaton.CircuitElement;
import app.automaton.PartPin;

/*
	construct compound elements for representing n-type JFET
	signal chain.
 */
public class NjfModel extends JfetBase
{
	/*
		constructor for NJF elements.
	 */
	public NjfModel()
	{
		super();

		// The channel is assigned inside the array, so it exists before any setter divides by its
		// nominalStep.
		this.children = new CircuitElement[] {
				this,
				this.channel = new PolarNonlinearElement(this.chargeModel, this.diodeModel, this.noiseSource),
				this.gateDrive,
				this.drainDrive,
				this.sourceBranch,
				this.drainBranch,
				this.chargeModel,
				this.diodeModel,
				this.noiseSource
		};

		// Each row is one net. Outer pin 2 joins diodeModel, the channel and both diodes; outer
		// pin 3 reaches gateDrive, and outer pin 1 reaches drainDrive.
		this.loops = new PartPin[][] {
				new PartPin[] { new PartPin(this, 2), new PartPin(this.diodeModel, 1), new PartPin(this.channel, 2),
						new PartPin(this.sourceBranch, 1), new PartPin(this.drainBranch, 1) },
				new PartPin[] { new PartPin(this, 3), new PartPin(this.gateDrive, 2) },
				new PartPin[] { new PartPin(this.drainDrive, 1), new PartPin(this.noiseSource, 2),
						new PartPin(this.channel, 1), new PartPin(this.drainBranch, 2), new PartPin(this.chargeModel, 1) },
				new PartPin[] { new PartPin(this.gateDrive, 1), new PartPin(this.sourceBranch, 2),
						new PartPin(this.noiseSource, 3), new PartPin(this.channel, 3), new PartPin(this.chargeModel, 2) },
				new PartPin[] { new PartPin(this.noiseSource, 1), new PartPin(this.chargeModel, 4) },
				new PartPin[] { new PartPin(this, 1), new PartPin(this.drainDrive, 2) },
				new PartPin[] { new PartPin(this.chargeModel, 3), new PartPin(this.diodeModel, 2) }
		};
	}
}
