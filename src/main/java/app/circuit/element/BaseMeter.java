/*
 * Shared state and defaults for the meter elements: it records the last voltage, current and input
 * handed in by the simulator, each as a scalar and a phasor, and keeps the displayed reading in
 * m_mag and m_phase. setCurrent and setPhasorCurrent write both the short-circuit current and the
 * input, so a current-reading subclass reads scalarInput or complexInput in its stamp methods.
 * Subclasses override setReading or write m_mag directly, and getReal and getImaginary then return
 * the magnitude and phase fields.
 */
package app.circuit.element;

import app.automaton.SwitchBank;
import app.matrix.Complex;
import circuit.element.ActiveElementBase;
import circuit.element.ScopeElement;

abstract public class BaseMeter extends SwitchBank implements MeterElement
{
  //----------------------------------------------------------------------------
  public double m_mag;
  /**
   * m_mag is the displayed magnitude and m_phase the angle; only setComplex writes m_phase, so a
   * later scalar setReading leaves the earlier angle in place.
   */
  public double m_phase;
  /** Voltage between pins 1 and 2, scalar and phasor, as last recorded for this element. */
  public double scalarVoltage;
  public Complex complexVoltage = Complex.ZERO;
  /** Current through the element while its value is zero (a short), scalar and phasor. */
  public double shortCurrent;
  public Complex shortComplexCurrent = Complex.ZERO;
  /** The input signal the owner feeds this meter, scalar and phasor. */
  public double scalarInput;
  public Complex complexInput = Complex.ZERO;

  //----------------------------------------------------------------------------
  public BaseMeter()
  {
  }

  //----------------------------------------------------------------------------
  public ActiveElementBase getCircuitElement()
  {
    // node must be an ActiveElementBase here, or the cast throws ClassCastException;
    // getScopeElement and getDescription both go through this method.
    return (ActiveElementBase)node;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getType()
  {
    return "M";
  }

  //----------------------------------------------------------------------------
  /** The recorded current is also kept as the current of a short (value zero), and is a current meter's input. */
  @Override
  public void setCurrent(double current)
  {
    shortCurrent = scalarInput = current;
    setScale(current);
  }

  //----------------------------------------------------------------------------
  @Override
  public void setPhasorCurrent(Complex current)
  {
    shortComplexCurrent = complexInput = current;
    setAdmittance(current);
  }

  //----------------------------------------------------------------------------
  @Override
  public void setVoltage(double voltage)
  {
    scalarVoltage = voltage;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setPhasorVoltage(Complex voltage)
  {
    complexVoltage = voltage;
  }

  //----------------------------------------------------------------------------
  @Override
  public ScopeElement getScopeElement()
  {
    return getCircuitElement();
  }

  //----------------------------------------------------------------------------
  @Override
  public String getDescription()
  {
    return getCircuitElement().getUnit();
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isActive()
  {
    // A meter is not active by default and setSelected below ignores selection; subclasses such as
    // Voltmeter override both.
    return false;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setSelected(boolean selected)
  {
  }

  //----------------------------------------------------------------------------
  public void setReading(double reading)
  {
    m_mag = reading;
  }

  //----------------------------------------------------------------------------
  public void setComplex(Complex value)
  {
    m_mag = value.abs();
    m_phase = value.arg();
  }

  //----------------------------------------------------------------------------
  @Override
  public double getImaginary()
  {
    // Returns the phase, not an imaginary part, so callers read this reading in polar form through
    // getReal and getImaginary.
    return m_phase;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getTransferGain(int pinId1, int pinId2)
  {
    return Double.POSITIVE_INFINITY;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getReal()
  {
    return m_mag;
  }

  //----------------------------------------------------------------------------
  /** The current a meter draws from the circuit: none. */
  public double getScalarValue()
  {
    return 0;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getLabel3()
  {
    return getLabel();
  }
}
