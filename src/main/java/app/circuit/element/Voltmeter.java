/*
 * Probe meter whose reading is an expression evaluated against the simulator. loadParameters
 * copies the expression, display flag and unit from the ScopeProbe node; stampAc evaluates it to a
 * scalar in m_mag, and stampDc evaluates it to a phasor through setComplex. A disabled meter, or
 * one without a parsed expression, reads zero. Selection sets the active flag, which together with
 * showValue and showNodeName decides the label text.
 */
package app.circuit.element;

import app.automaton.CircuitSolver;
import app.automaton.Component;
import app.expr.EvalException;
import app.expr.Expression;
import app.matrix.Complex;
import circuit.element.ActiveElementBase;
import circuit.element.Quantity;
import circuit.element.ScopeElement;
import circuit.element.ScopeProbe;

public class Voltmeter
    extends BaseMeter
    implements MeterMarker, Steppable, MeterElement, Component
{
  //----------------------------------------------------------------------------
  public boolean selected;
  /**
   * Holds a NaN-valued placeholder until loadParameters replaces it with the probe's equation.
   */
  public Quantity label = new Quantity(Double.NaN, "");
  public boolean active;
  public boolean showValue;
  public String textValue = "";
  public boolean disabled;
  public boolean showNodeName;
  /** The recorded history of this meter must be rebased before new samples are added. */
  public boolean historyReset;

  //----------------------------------------------------------------------------
  public Voltmeter()
  {
  }

  //----------------------------------------------------------------------------
  @Override
  public ActiveElementBase getCircuitElement()
  {
    // node must be a ScopeProbe, or the cast throws ClassCastException.
    return (ScopeProbe)node;
  }

  //----------------------------------------------------------------------------
  @Override
  public void loadParameters()
  {
    ScopeProbe probe = (ScopeProbe)node;
    showValue = probe.clampState.enabled;

    label = probe.equationValue;

    // Only reassigns when the unit text changed; getDescription returns this text.
    if (!textValue.equals(probe.getUnit())) {
      textValue = probe.getUnit();
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampDc() throws EvalException
  {
    Expression parsedValue = label.parsedValue;

    if (parsedValue == null || disabled) {
      setComplex(Complex.ZERO);
    } else {
      Complex complex = parsedValue.toComplex(simulator);
      setComplex(complex);
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampAc() throws EvalException
  {
    Expression parsedValue = label.parsedValue;
    if (parsedValue == null || disabled) {
      m_mag = 0.0;
    } else {
      try {
        m_mag = parsedValue.evaluate(simulator);
      } catch (EvalException e) {
        // Rethrows with the expression text in front, as "<expression> - <message>", so the error
        // names the failing probe.
        throw new EvalException(label.text + " - " + e.getMessage());
      }
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isLocked()
  {
    return true;
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isActive()
  {
    return active;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getType()
  {
    return "M";
  }

  //----------------------------------------------------------------------------
  @Override
  public ScopeElement getScopeElement()
  {
    return (ScopeProbe)node;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getLabel3()
  {
    if (showNodeName) {
      StringBuilder builder = new StringBuilder();

      // Example: hierarchical name "top" and designator "P1" give "top:P1"; a null or empty name
      // gives just "P1".
      if (simulator.getHierarchicalName() != null && !simulator.getHierarchicalName().isEmpty()) {
        builder.append(simulator.getHierarchicalName());
        builder.append(":");
      }
      builder.append(node.referenceDesignator.text);
      return builder.toString();
    }

    // An inactive meter that shows its value uses the plain label and skips the net lookup.
    if (showValue && !active) {
      return getLabel();
    }

    CircuitSolver.Node pin = getMeterAt(1);

    String str;

    if (pin == null || (str = pin.netName) == null) {
      return getLabel();
    }

    // With pin 1 on net "out", an inactive meter gives "label:out" and an active one gives "out";
    // a missing node or net name falls back to the label.
    return !active ? getLabel() + ":" + str : str;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getDescription()
  {
    return textValue;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getSignedValue(int index)
  {
    return 0;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getTransferGain(int pinId1, int pinId2)
  {
    return Double.POSITIVE_INFINITY;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setSelected(boolean selected)
  {
    // a meter on a scope channel is active: it shows and records its node
    this.selected = active = selected;
  }
}
