/*
 * Abstract meter base over a value element whose node is a ScopeElement. The scope element and
 * unit description come from that node, and setComplex2 stores a phasor in polar form for getReal
 * and getImaginary. It is never active and ignores selection.
 */
package app.circuit.element;

import app.automaton.AbstractValueElement;
import app.matrix.Complex;
import circuit.element.ScopeElement;

public abstract class PhasorElement extends AbstractValueElement implements MeterElement
{
  //----------------------------------------------------------------------------
  public double m_real;
  public double m_imag;

  //----------------------------------------------------------------------------
  public PhasorElement()
  {
  }

  //----------------------------------------------------------------------------
  @Override
  public void loadParameters()
  {
    boolean b = ((ScopeElement)node).logarithmicValue.enabled;
  }

  //----------------------------------------------------------------------------
  @Override
  public ScopeElement getScopeElement()
  {
    // node must be a ScopeElement, or these casts throw ClassCastException.
    return (ScopeElement)node;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getDescription()
  {
    return ((ScopeElement)node).getUnit();
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isActive()
  {
    return false;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setSelected(boolean b)
  {
  }

  //----------------------------------------------------------------------------
  public void setComplex2(Complex value)
  {
    // m_real receives the magnitude and m_imag the angle, so despite their names these two fields,
    // and getReal and getImaginary, are polar, not rectangular.
    m_real = value.abs();
    m_imag = value.arg();
  }

  //----------------------------------------------------------------------------
  @Override
  public double getImaginary()
  {
    return m_imag;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getReal()
  {
    return m_real;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getLabel3()
  {
    return getLabel();
  }
}
