/*
 * Power reading built on RmsMeter: the AC step processes the recorded scalar voltage and the DC
 * step the phasor voltage, each through the mode chosen in RmsMeter. Its label names the other
 * pin's net when one pin sits on the net named "0".
 */
package app.circuit.element;

import app.automaton.CircuitSolver;
import app.automaton.Component;
import app.util.PaintUtil;

public class PowerMeter extends RmsMeter implements MeterMarker, Steppable, Component
{
  //----------------------------------------------------------------------------
  public PowerMeter()
  {
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampAc()
  {
    computeReading(scalarVoltage);
  }

  //----------------------------------------------------------------------------
  @Override
  public String getLabel3()
  {
    CircuitSolver.Net net1 = getPinSignal(1);
    CircuitSolver.Net net2 = getPinSignal(2);

    // Any missing net, node or net name falls back to the plain label, as does a pair where
    // neither net is named "0".
    if (net1 == null || net2 == null) {
      return getLabel();
    }

    CircuitSolver.Node node1 = net1.node;
    CircuitSolver.Node node2 = net2.node;

    if (node1 == null || node2 == null) {
      return getLabel();
    }

    String netName1 = node1.netName;
    String netName2 = node2.netName;

    if (netName1 == null || netName2 == null) {
      return getLabel();
    }

    // Example: pin 1 on net "out" and pin 2 on "0" give "label:out", and the reverse gives "-
    // label:out"; if both are "0" this first check wins.
    if (netName2.equals("0")) {
      return getLabel() + ":" + netName1;
    }

    if (netName1.equals("0")) {
      StringBuilder result = PaintUtil.newLabelBuilder("- ");
      result.append(getLabel());
      result.append(":");
      result.append(netName2);
      return result.toString();
    }

    return getLabel();
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampDc()
  {
    computeComplex(complexVoltage);
  }

  //----------------------------------------------------------------------------
  @Override
  public double getScalarValue()
  {
    return 0;
  }
}
