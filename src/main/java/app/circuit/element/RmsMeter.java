/*
 * Turns a measured value into a reading in one of three modes: passed through, low-pass averaged,
 * or the RMS of its deviation from that average. Two cascaded filters hold the running mean and
 * mean square. Their cutoff is the time-step input times the loaded cutoff value, recomputed on
 * each call, and setRange clears both. computeReading handles scalar samples and computeComplex
 * works on phasor magnitudes.
 */
package app.circuit.element;

import app.automaton.Measuring;
import app.matrix.Complex;
import circuit.element.ActiveFilter;
import math.filter.CascadeFilter;
import math.filter.CascadedFilter;

public class RmsMeter extends BaseMeter implements Measuring
{
  //----------------------------------------------------------------------------
  public static enum RmsMode
  {
    AC_RMS,
    DC_AVERAGE,
    INSTANTANEOUS,
  }

  //----------------------------------------------------------------------------
  public RmsMode mode = RmsMode.INSTANTANEOUS;
  public CascadeFilter acFilter = new CascadedFilter();
  public CascadeFilter dcFilter = new CascadedFilter();
  public double lastValue;
  public double inputSignal;
  public double scale;

  //----------------------------------------------------------------------------
  @Override
  public void loadParameters()
  {
    ActiveFilter filter = (ActiveFilter)node;
    mode = filter.filterType;
    scale = filter.cutoffFrequency.numericValue;
    acFilter.setStageCount(filter.filterOrder);
    dcFilter.setStageCount(filter.filterOrder);
  }

  //----------------------------------------------------------------------------
  public void computeReading(double value)
  {
    double result;

    switch (mode) {
      case INSTANTANEOUS:
        result = value;
        break;
      case DC_AVERAGE:
        // Both cutoffs are set in either filtered mode; e.g. an input of 0.001 times a scale of 50
        // gives 0.05.
        acFilter.setFrequency(inputSignal * scale);
        dcFilter.setFrequency(inputSignal * scale);
        result = dcFilter.process(value);
        lastValue = result;
        break;
      case AC_RMS: {
        acFilter.setFrequency(inputSignal * scale);
        dcFilter.setFrequency(inputSignal * scale);

        double mean = dcFilter.process(value);
        lastValue = mean;

        // Example: a sample of 3 with mean 1 squares to 4; once the AC filter has settled on 4,
        // the reading is 2.
        double acRms = Math.pow(value - mean, 2);
        result = Math.sqrt(acFilter.process(acRms));
        break;
      }
      default:
        throw new AssertionError();
    }

    // Only m_mag is written, so m_phase keeps whatever setComplex last stored.
    m_mag = result;
  }

  //----------------------------------------------------------------------------
  public void computeComplex(Complex value)
  {
    Complex result;

    switch (mode) {
      case INSTANTANEOUS:
        result = value;
        break;
      case DC_AVERAGE:
        acFilter.setFrequency(inputSignal * scale);
        dcFilter.setFrequency(inputSignal * scale);
        // The filtered modes use only the magnitude and build a result on the real axis, while
        // INSTANTANEOUS passes the input phasor unchanged.
        lastValue = dcFilter.process(value.abs());
        result = new Complex(lastValue, 0);
        break;
      case AC_RMS: {
        acFilter.setFrequency(inputSignal * scale);
        dcFilter.setFrequency(inputSignal * scale);

        lastValue = dcFilter.process(value.abs());

        double accurate = Math.sqrt(acFilter.process(Math.pow(value.abs() - lastValue, 2)));
        result = new Complex(accurate, 0);
        break;
      }
      default:
        throw new AssertionError();
    }
    setComplex(result);
  }

  //----------------------------------------------------------------------------
  @Override
  public Object clone()
  {
    RmsMeter copy = (RmsMeter)super.clone();

    copy.acFilter = (CascadeFilter)acFilter.clone();
    copy.dcFilter = (CascadeFilter)dcFilter.clone();
    return copy;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setRange(double altTx, double altTanRes)
  {
    acFilter.reset();
    dcFilter.reset();
  }

  //----------------------------------------------------------------------------
  @Override
  public void setInputSignal(double inputSignal)
  {
    this.inputSignal = inputSignal;
  }

}
