/*
 * NPN variant of BaseBjt whose constructor defines the internal nodes as PartPin groups, with the
 * substrate flag kept as a plain field. Outer pin 2 passes through emitterCharge to a shared node.
 * That node holds pin 1 of both junction sources, pin 2 of both controlled sources and one side of
 * each capacitor and shunt. Outer pins 3 and 1 enter through baseCharge and collectorCharge.
 */
package spice.bjt;

import app.automaton.PartPin;

public class NpnBjt extends BaseBjt
{
  /**
   * Starts false, and hasSubstratePin returns it until setSubstratePin runs.
   */
  public boolean substratePin;
  
  public NpnBjt()
  {
    super(true);
    
    // The limiter spans the collectorCharge node (its pin 1) and the baseCharge node (its pin 2),
    // where refreshChanged reads its voltage; each junction source's pin 2 feeds pin 3 of the
    // matching controlled source.
    loops = new PartPin[][] { 
        { new PartPin(this, 2), new PartPin(emitterCharge, 1),  },
        { new PartPin(emitterCharge, 2), new PartPin(emitterTerminal, 2), new PartPin(collectorTerminal, 2), new PartPin(emitterSource, 1), 
          new PartPin(collectorSource, 1), new PartPin(emitterBranch, 1), new PartPin(emitterShunt, 1), 
          new PartPin(collectorBranch, 1), new PartPin(collectorShunt, 1), }, 

        { new PartPin(emitterSource, 2), new PartPin(emitterTerminal, 3),  }, 
        { new PartPin(collectorSource, 2), new PartPin(collectorTerminal, 3),  }, 
          
        { new PartPin(collectorCharge, 1), new PartPin(collectorTerminal, 4),
            new PartPin(collectorBranch, 2), new PartPin(collectorShunt, 2), new PartPin(emitterAreaFactor, 1), 
            new PartPin(limiter, 1) },
        { new PartPin(emitterTerminal, 4), new PartPin(collectorAreaFactor, 1), new PartPin(emitterBranch, 2), 
            new PartPin(emitterShunt, 2), new PartPin(baseCharge, 1), new PartPin(limiter, 2) }, 
          
        { new PartPin(this, 3), new PartPin(baseCharge, 2),  },
        { new PartPin(this, 1), new PartPin(collectorCharge, 2),  }, 

        { new PartPin(emitterAreaFactor, 2), new PartPin(emitterTerminal, 1)  },
        { new PartPin(collectorAreaFactor, 2), new PartPin(collectorTerminal, 1)  }};
  }

  public boolean hasSubstratePin() { return substratePin; }
  public void setSubstratePin(boolean substratePin) { this.substratePin = substratePin; }
}
