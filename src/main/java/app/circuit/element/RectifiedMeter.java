/*
 * Meter that multiplies a pin voltage by its recorded input and optionally smooths the product.
 * The AC step uses the scalar input and the voltage between pins 1 and 3, passing the product
 * through a cascaded low-pass filter in AVERAGE mode. The DC step takes the magnitude of the
 * phasor input times the same pin-1-to-pin-3 phasor. loadParameters, setInputSignal and setRange
 * configure, retune and clear that filter, and pin 3 reads as zero.
 */
package app.circuit.element;

import app.automaton.AcElement;
import app.automaton.CircuitSolver;
import app.automaton.Component;
import app.automaton.Element2;
import app.automaton.Filtered;
import app.automaton.Measuring;
import app.matrix.Complex;
import app.util.PaintUtil;
import circuit.element.AverageFilter;
import math.filter.CascadeFilter;
import math.filter.CascadedFilter;

public class RectifiedMeter extends BaseMeter implements Measuring, Steppable, Filtered, Component, AcElement
{
  //----------------------------------------------------------------------------
  public static final int[] secondHarmonicOrder = { 2 };
  public static final int[] firstHarmonicOrder = { 1 };
  /**
   * getPinMap looks entries up by index: 0 gives null, 1 gives {2}, 2 gives {1}, 3 gives
   * Element2.NO_PINS; any other index throws ArrayIndexOutOfBoundsException.
   */
  public static final int[][] harmonicOrderTable = {
      null,
      secondHarmonicOrder,
      firstHarmonicOrder,
      Element2.NO_PINS
  };

  //----------------------------------------------------------------------------
  public double scale;
  public CascadeFilter filter;
  public RectifierMode mode = RectifierMode.AVERAGE;

  //----------------------------------------------------------------------------
  public RectifiedMeter()
  {
    filter = new CascadedFilter();
  }

  //----------------------------------------------------------------------------
  /** Phasor voltage from pin 1 to pin 3, the complex counterpart of the scalar path's reading. */
  public Complex getReference()
  {
    CircuitSolver.Node p1 = getMeterAt(1), p3 = getMeterAt(3);
    // A pin with no node counts as zero volts.
    Complex v1 = p1 == null ? Complex.ZERO : p1.phasor;
    Complex v3 = p3 == null ? Complex.ZERO : p3.phasor;
    return v1.subtract(v3);
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampAc()
  {
    double value = scalarInput;
    // Example: pins 1 and 3 at 5 and 1 with an input of 0.5 give 2, stored raw in INSTANTANEOUS
    // mode and fed to the filter in AVERAGE mode.
    double tripwire = (getVoltage(1) - getVoltage(3)) * value;

    switch (mode) {
      case INSTANTANEOUS: {
        m_mag = tripwire;
        break;
      }
      case AVERAGE: {
        m_mag = filter.process(tripwire);
        break;
      }
      // Any constant added to RectifierMode must get a case here and in stampDc, or the step
      // throws AssertionError.
      default:
        throw new AssertionError();
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void loadParameters()
  {
    AverageFilter filter2 = (AverageFilter)node;
    mode = filter2.modeEnum;
    scale = filter2.cutoffFrequencyValue.numericValue;
    filter.setStageCount(filter2.filterOrderValue);
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampDc()
  {
    Complex c = complexInput;
    Complex reference = getReference();
    c = c.multiply(reference);

    double value = c.abs();

    // Both modes keep the plain magnitude; the switch only rejects unknown modes.
    switch (mode) {
      case INSTANTANEOUS: {
        break;
      }
      case AVERAGE: {
        break;
      }
      default:
        throw new AssertionError();
    }

    m_mag = value;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getSignedValue(int index)
  {
    if (index == 3) {
      return 0.0;
    }
    return super.getSignedValue(index);
  }

  //----------------------------------------------------------------------------
  @Override
  public boolean isConnected(int a, int b)
  {
    return true;
  }

  //----------------------------------------------------------------------------
  @Override
  public Complex getComplexValueAt(int index)
  {
    if (index == 3) {
      return Complex.ZERO;
    }
    return super.getComplexValueAt(index);
  }

  //----------------------------------------------------------------------------
  @Override
  public double getTransferGain(int pinId1, int pinId2)
  {
    return 0;
  }

  //----------------------------------------------------------------------------
  @Override
  public Object clone()
  {
    RectifiedMeter copy = (RectifiedMeter)super.clone();

    // Each clone gets its own filter so their averages do not share state.
    copy.filter = (CascadeFilter)filter.clone();
    return copy;
  }

  //----------------------------------------------------------------------------
  @Override
  public int[] getPinIndexes()
  {
    return Element2.PINS_3;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setRange(double altTx, double altTanRes)
  {
    filter.reset();
  }

  //----------------------------------------------------------------------------
  @Override
  public int[] getPinMap(int index)
  {
    return harmonicOrderTable[index];
  }

  //----------------------------------------------------------------------------
  @Override
  public void setInputSignal(double d)
  {
    // The cutoff is the input signal scaled by the loaded cutoff value, e.g. 0.001 * 100 = 0.1;
    // before loadParameters, scale is 0 and so is the cutoff.
    filter.setFrequency(d * scale);
  }

  //----------------------------------------------------------------------------
  public String toNetlist()
  {
    StringBuilder result = new StringBuilder();

    result.append(spiceName("V"));
    result.append(" ");
    // Builds spiceName("V"), pin 1's net, pin 2's net and a trailing 0, separated by spaces.
    result.append(getPinSignal(1).node.netName);
    result.append(" ");
    return PaintUtil.concat(result, getPinSignal(2).node.netName, " 0");
  }

  //----------------------------------------------------------------------------
  public static enum RectifierMode
  {
    AVERAGE,
    INSTANTANEOUS,
  }
}
