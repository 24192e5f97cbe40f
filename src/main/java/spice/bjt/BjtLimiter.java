/*
 * Tracks the voltage between its two pins and scales the owning transistor's two controlled
 * sources. refreshChanged computes new ratios and a relative-change measure. commit accepts the
 * ratios as state and sets each control value to s*g/(1+s*g), and setRange resets both states to
 * 1.
 */
package spice.bjt;

import circuit.element2.StatefulElement;

public class BjtLimiter extends StatefulElement
{
  public double gain0, gain1;
  public double ratio0, ratio1;
  public double state0, state1;
  public double threshold0, threshold1;
  
  public BaseBjt bjt;
  public boolean npn;
  
  public void commit()
  {
    // store states
    state0 = ratio0;
    state1 = ratio1;

    // update control values
    bjt.emitterTerminal.setControlValue(state0 * gain0 / (1. + state0 * gain0));
    bjt.collectorTerminal.setControlValue(state1 * gain1 / (1. + state1 * gain1));
  }

  public void setRange(double start, double length)
  {
    // set states
    state0 = 1;
    state1 = 1;
    
    // set control values
    bjt.emitterTerminal.setControlValue(gain0 / (1. + gain0));
    bjt.collectorTerminal.setControlValue(gain1 / (1. + gain1));
  }
  
  public double getVoltage() { return 0; }
  public int getNodeA() { return 1; }
  public int getNodeB() { return 2; }

  public void refreshChanged()
  {
    double vbc = getPinEnergy(1, 2);
    // For PNP the sign is flipped, so a single branch test serves both polarities.
    if (!npn)
      vbc = -vbc;
    
    // Only one ratio moves. With v=5 and threshold0=100, ratio0 becomes 1.05, and from state0 1
    // the result is |1-1.05|/1.05 ≈ 0.048.
    if (vbc < 0)
    {
      ratio0 = 1;
      ratio1 = 1 - vbc/threshold1;
    }
    else
    {
      ratio0 = vbc/threshold0 + 1;
      ratio1 = 1;
    }
    
    double x = (state0 - ratio0) / ratio0;
    double y = (state1 - ratio1) / ratio1;
    
    // The larger magnitude of the two relative changes is taken.
    result = Math.max(Math.abs(x), Math.abs(y));
  }
  
  public String getType() { return "Q"; }

  public BjtLimiter(BaseBjt bjt, boolean npn)
  {
    this.bjt = bjt;
    this.npn = npn;
  }
}
