/*
 * Percent harmonic distortion meter built on an inner HarmonicAnalyzer. Each AC step feeds the
 * recorded voltage to the analyzer, then turns its per-harmonic sine and cosine coefficients into
 * the ratio of the higher entries' magnitude to entry 0's. Range resets, time steps and parameters
 * are forwarded to the analyzer.
 */
package app.circuit.element;

import app.automaton.Component;
import app.automaton.Measuring;
import circuit.element.ThdAnalyzer;

public class DistortionMeter extends BaseMeter implements Measuring, Steppable, Component, MeterMarker
{
  //----------------------------------------------------------------------------
  public HarmonicAnalyzer analyzer;

  //----------------------------------------------------------------------------
  public DistortionMeter()
  {
    analyzer = new HarmonicAnalyzer(1);
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampAc()
  {
    setReading(scalarVoltage);
  }

  //----------------------------------------------------------------------------
  @Override
  public double getScalarValue()
  {
    return 0;
  }

  //----------------------------------------------------------------------------
  @Override
  public void loadParameters()
  {
    ThdAnalyzer analysa = (ThdAnalyzer)node;
    int count = analysa.highestHarmonic;

    // The analyzer's coefficient and filter arrays are sized at construction, so a changed
    // harmonic count needs a new instance, which starts with fresh filter state.
    if (count != analyzer.harmonicCount) {
      analyzer = new HarmonicAnalyzer(count);
    }
    // Set on every load, including for a newly built analyzer.
    analyzer.node = analysa;
    analyzer.loadParameters();
  }

  //----------------------------------------------------------------------------
  @Override
  public void setReading(double reading)
  {
    analyzer.setReading(reading);

    double fundSquared = 0.0;
    // Sums squared magnitudes of entries 1 and up, while entry 0 is the divisor below; with one
    // harmonic the loop is empty and the reading is 0 whenever entry 0 is non-zero.
    for (int i = 1; i < analyzer.harmonicCount; ++i) {
      fundSquared += analyzer.cosCoeffs[i] * analyzer.cosCoeffs[i] + analyzer.sinCoeffs[i] * analyzer.sinCoeffs[i];
    }

    double real = analyzer.cosCoeffs[0];
    double imag = analyzer.sinCoeffs[0];

    double magSquared = real * real + imag * imag;
    // No fundamental yet, so there is no ratio to report; the previous reading stays.
    if (magSquared == 0.0) {
      return;
    }
    // Example: entry 0 at cos 2, sin 0 gives 4; higher entries summing to 0.04 give 100 *
    // sqrt(0.01) = 10.
    double val = 100 * Math.sqrt(fundSquared / magSquared);
    super.setReading(val);
  }

  //----------------------------------------------------------------------------
  @Override
  public Object clone()
  {
    DistortionMeter copy = (DistortionMeter)super.clone();

    // Deep-copies the analyzer so a clone's filter state evolves separately.
    copy.analyzer = (HarmonicAnalyzer)analyzer.clone();
    return copy;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setRange(double altTx, double altTanRes)
  {
    analyzer.setRange(altTx, altTanRes);
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampDc()
  {
    setComplex(complexInput);
  }

  //----------------------------------------------------------------------------
  @Override
  public void setInputSignal(double inputSignal)
  {
    // The analyzer's timeStep follows the input signal directly.
    analyzer.timeStep = inputSignal;
  }
}
