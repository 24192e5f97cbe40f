/*
 * Builds an unchanging internal network in the constructor. The children array puts this element
 * first, then a new InvertedNonlinearElement stored in channel and built from chargeModel,
 * diodeModel and noiseSource, then the other inherited parts. The loops array groups part pins
 * into the nodes that join them.
 */
package app.signal.chain;

import app.automaton.CircuitElement;
import app.automaton.PartPin;

public class BaseChain extends JfetBase {
    public BaseChain() {
        children = new CircuitElement[]{this, channel = new InvertedNonlinearElement(chargeModel, diodeModel, noiseSource),
                gateDrive, drainDrive, sourceBranch, drainBranch, chargeModel, diodeModel, noiseSource};
        // Seven node groups. The element's own pins 1, 2 and 3 each appear in exactly one group,
        // and nothing in this class rebuilds the wiring after construction.
        loops = new PartPin[][]{
                {new PartPin(this, 2), new PartPin(diodeModel, 2), new PartPin(channel, 2), new PartPin(sourceBranch, 2), new PartPin(drainBranch, 2),},
                {new PartPin(this, 3), new PartPin(gateDrive, 2),},
                {new PartPin(noiseSource, 1), new PartPin(chargeModel, 3),},
                {new PartPin(gateDrive, 1), new PartPin(channel, 3), new PartPin(noiseSource, 3), new PartPin(sourceBranch, 1), new PartPin(chargeModel, 1),},
                {new PartPin(this, 1), new PartPin(drainDrive, 2),},
                {new PartPin(drainDrive, 1), new PartPin(drainBranch, 1), new PartPin(noiseSource, 2), new PartPin(chargeModel, 2), new PartPin(channel, 1),},
                {new PartPin(chargeModel, 4), new PartPin(diodeModel, 1),},
        };
    }
}
