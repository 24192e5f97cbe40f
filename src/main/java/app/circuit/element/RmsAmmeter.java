/*
 * Current-reading RmsMeter: the AC step filters the recorded scalar input and the DC step the
 * phasor input, using the mode loaded into RmsMeter. It reports every pin pair connected with zero
 * transfer gain, and its netlist line is spiceName("V") and the nets of pins 1 and 2 followed by
 * 0.
 */
package app.circuit.element;

import app.automaton.AcElement;
import app.automaton.Component;
import app.automaton.Filtered;
import app.util.PaintUtil;

public class RmsAmmeter extends RmsMeter implements Steppable, Filtered, Component, AcElement
{
  //----------------------------------------------------------------------------
  public RmsAmmeter()
  {
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampAc()
  {
    // scalarInput is the current recorded through setCurrent.
    computeReading(scalarInput);
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampDc()
  {
    computeComplex(complexInput);
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isConnected(int id1, int id2)
  {
    return true;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getTransferGain(int pinId1, int pinId2)
  {
    return 0;
  }

  //----------------------------------------------------------------------------
  public String toNetlist()
  {
    StringBuilder result = new StringBuilder();

    result.append(spiceName("V"));
    result.append(" ");
    result.append(getPinSignal(1).node.netName);
    result.append(" ");
    return PaintUtil.concat(result, getPinSignal(2).node.netName, " 0");
  }

}
