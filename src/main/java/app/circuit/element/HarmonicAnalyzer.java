package app.circuit.element;

import app.automaton.Component;
import app.automaton.Measuring;
import circuit.element.ActiveFilterElement;
import com.taldavan.circuitsafari.SimulatorService;
import math.filter.CascadeFilter;
import math.filter.CascadedFilter;
import math.filter.OnePoleFilter;

/**
 * Tracks the input's frequency and phase with a phase-locked loop. It extracts sine
 * and cosine coefficients per harmonic through low-pass filters.
 */
public class HarmonicAnalyzer extends BaseMeter implements Steppable, Measuring, Component, MeterMarker
{
  //----------------------------------------------------------------------------
  public int harmonicCount;
  public OnePoleFilter phaseFilterA;
  public OnePoleFilter phaseFilterB;
  public double proportionalGain;
  public double damping = 1.0;
  public double stepSize;
  public double angularFreq;
  public double clampedFreq;
  public double trackedFrequency;
  public double fundamental;
  public double lastInput;
  public double phase;
  public double harmonicPhase;
  public CascadeFilter baseFilter;
  public CascadeFilter freqFilter;
  public CascadeFilter ampFilter;
  public double[] sinCoeffs;
  public double[] cosCoeffs;
  public CascadeFilter[] sinFilters;
  public CascadeFilter[] cosFilters;
  public double residual;
  public double timeStep;
  public double lastPhase;
  public double sampleRate;
  public boolean ideal;

  /**
   * Default stage count for the cascaded filters. setSampleCount replaces it.
   */
  public int sampleCount = 20;

  //----------------------------------------------------------------------------
  public HarmonicAnalyzer(int harmonicCount)
  {
    baseFilter = new CascadedFilter();

    this.harmonicCount = harmonicCount;
    phaseFilterA = new OnePoleFilter();
    phaseFilterB = new OnePoleFilter();
    baseFilter.setStageCount(sampleCount);
    freqFilter = new CascadedFilter();
    freqFilter.setStageCount(2);
    ampFilter = new CascadedFilter();
    ampFilter.setStageCount(sampleCount);

    // The coefficient and filter arrays are sized once here, so a different harmonic count needs a
    // new instance.
    sinCoeffs = new double[harmonicCount];
    cosCoeffs = new double[harmonicCount];
    sinFilters = new CascadeFilter[harmonicCount];
    cosFilters = new CascadeFilter[harmonicCount];
    for (int index = 0; index < harmonicCount; ++index) {
      sinFilters[index] = new CascadedFilter();
      sinFilters[index].setStageCount(sampleCount);
      cosFilters[index] = new CascadedFilter();
      cosFilters[index].setStageCount(sampleCount);
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampAc()
  {
    setReading(scalarVoltage);
  }

  //----------------------------------------------------------------------------
  @Override
  public void stampDc()
  {
  }

  //----------------------------------------------------------------------------

  /**
   * Computes harmonic coefficients
   */
  @Override
  public void setReading(double reading)
  {
    // Until setInputSignal gives a non-zero timeStep, nothing updates and the reading is
    // unchanged. setRange sets it back to zero.
    if (timeStep == 0.0) {
      return;
    }

    // Step-size based filter
    {
      // Every cutoff in this method is stepSize * timeStep; for example, 0.01 * 50
      // gives 0.5.
      double sampleThreshold = stepSize * timeStep;
      baseFilter.setFrequency(sampleThreshold);
      // This filters the previous input, not the current one, so the baseline lags by one call.
      // The baseline is subtracted from reading before mixing.
      fundamental = baseFilter.process(lastInput);
    }

    double w = 2.0 * Math.PI * timeStep;
    double L, C;
    // Phase advances by clampedFreq * w on each call and wraps at one full turn.
    phase = (phase + clampedFreq * w) % (2.0 * Math.PI);

    {
      double threshold = stepSize * timeStep;
      double sinValue = reading - fundamental;
      phaseFilterA.setFrequency(threshold);
      // The input, with the baseline removed, is mixed with the sine and cosine of the tracked
      // phase. The filtered products give the phase error through atan2.
      C = phaseFilterA.process(sinValue * Math.sin(phase));
    }

    {
      double threshold = stepSize * timeStep;
      double cosValue = (reading - fundamental);
      phaseFilterB.setFrequency(threshold);
      L = phaseFilterB.process(cosValue * Math.cos(phase));
    }

    double angle = Math.atan2(L, C);
    double delta;

    // phase difference to the previous angle, unwrapped by one turn
    if (Math.abs(angle - lastPhase) < Math.PI) {
      delta = angle - lastPhase;
    } else {
      // Example: an angle of -3.0 after lastPhase 3.0 gives delta 0.28 rather than -6.0. The
      // opposite crossing, 3.0 after -3.0, reaches the last branch and gives -0.28.
      double delta1 = angle + 2.0 * Math.PI;

      if (Math.abs(delta1 - lastPhase) < Math.PI) {
        delta = delta1 - lastPhase;
      } else {
        delta = angle - lastPhase - 2.0 * Math.PI;
      }
    }
    lastPhase = angle;

    {
      double correction = timeStep;
      double da = timeStep;
      // The loop correction is a proportional term from the angle plus a damping term from the
      // phase step. timeStep is non-zero here because of the early return.
      double val = proportionalGain * angle * stepSize * stepSize / 2 / Math.PI;

      val = damping * stepSize * (1 / da / 2 / Math.PI * delta) + val;
      residual = val;

      // angularFreq integrates the correction. freqFilter then smooths it.
      angularFreq = correction * val + angularFreq;
    }

    // In ideal mode the loop correction is overridden, and the estimate holds at the last smoothed
    // value.
    if (ideal) {
      angularFreq = clampedFreq;
    }

    {
      double sampleThreshold = timeStep * stepSize;
      freqFilter.setFrequency(sampleThreshold);
      clampedFreq = freqFilter.process(angularFreq);
    }

    // Keeps the smoothed value between stepSize and 1 / (2 * timeStep); at 50 the
    // upper bound is 0.01. The lower check runs last, so if stepSize exceeds the upper bound,
    // stepSize wins.
    if (clampedFreq > 1 / timeStep / 2) {
      clampedFreq = 1 / timeStep / 2;
    }
    if (clampedFreq < stepSize) {
      clampedFreq = stepSize;
    }

    {
      double sampleThreshold = stepSize * timeStep;
      ampFilter.setFrequency(sampleThreshold);
      // The absolute smoothed estimate is what super.setReading reports as this meter's reading.
      trackedFrequency = Math.abs(ampFilter.process(angularFreq));
    }

    if (ideal) {
      trackedFrequency = clampedFreq;
    }

    // The reference phase advances by 2π * timeStep * trackedFrequency per call and wraps at
    // 2π. Harmonic k mixes with k times this phase.
    harmonicPhase = (timeStep * (2.0 * Math.PI) * trackedFrequency + harmonicPhase) % (2.0 * Math.PI);

    for (int harmIndex = 0; harmIndex < harmonicCount; ++harmIndex) {
      int harmIndex1 = harmIndex + 1;

      // Harmonic n is measured only while n * angularFreq is below half the sample rate. Above
      // that, its filters and coefficients are zeroed. sampleRate is zero until setRange runs.
      if (angularFreq * harmIndex1 < sampleRate / 2) {
        double sampleThreshold = stepSize * timeStep;
        sinFilters[harmIndex].setFrequency(sampleThreshold);
        sinCoeffs[harmIndex] = sinFilters[harmIndex].process(Math.sin(harmonicPhase * harmIndex1) * (reading - fundamental));
        cosFilters[harmIndex].setFrequency(sampleThreshold);
        cosCoeffs[harmIndex] = cosFilters[harmIndex].process(Math.cos(harmonicPhase * harmIndex1) * (reading - fundamental));
      } else {
        sinFilters[harmIndex].reset();
        cosFilters[harmIndex].reset();
        sinCoeffs[harmIndex] = 0.0;
        cosCoeffs[harmIndex] = 0.0;
      }
    }

    // Kept for the baseline filter on the next call.
    lastInput = reading;
    super.setReading(trackedFrequency);
  }

  //----------------------------------------------------------------------------
  @Override
  public double getScalarValue()
  {
    return 0;
  }

  //----------------------------------------------------------------------------
  @Override
  public Object clone()
  {
    HarmonicAnalyzer copy = (HarmonicAnalyzer)super.clone();

    // Coefficient arrays and the single filters are duplicated so the copy advances its own state.
    copy.sinCoeffs = sinCoeffs.clone();
    copy.cosCoeffs = cosCoeffs.clone();
    copy.ampFilter = (CascadeFilter)ampFilter.clone();
    copy.phaseFilterA = (OnePoleFilter)phaseFilterA.clone();
    copy.phaseFilterB = (OnePoleFilter)phaseFilterB.clone();
    copy.freqFilter = (CascadeFilter)freqFilter.clone();

    copy.baseFilter = (CascadeFilter)baseFilter.clone();

    copy.sinFilters = sinFilters.clone();
    copy.cosFilters = cosFilters.clone();
    for (int index = 0; index < harmonicCount; ++index) {
      sinFilters[index] = (CascadeFilter)sinFilters[index].clone();
      cosFilters[index] = (CascadeFilter)cosFilters[index].clone();
    }

    return copy;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setRange(double altTx, double altTanRes)
  {
    // Restarts the loop: phase and estimates are cleared, angularFreq starts at stepSize, and all
    // filters and coefficients are reset. timeStep is zero until setInputSignal is
    // called again.
    sampleRate = SimulatorService.instance.getSampleRate();
    timeStep = 0.0;
    lastInput = 0.0;
    clampedFreq = 0.0;
    lastPhase = 0.0;
    phase = 0.0;
    angularFreq = stepSize;
    phaseFilterA.reset();
    phaseFilterB.reset();
    baseFilter.reset();
    freqFilter.reset();
    ampFilter.reset();

    for (int index = 0; index < harmonicCount; ++index) {
      sinFilters[index].reset();
      cosFilters[index].reset();
      sinCoeffs[index] = 0.0;
      cosCoeffs[index] = 0.0;
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void loadParameters()
  {
    ActiveFilterElement filter = (ActiveFilterElement)node;

    damping = filter.loopGain.numericValue;
    // The model's minimum frequency becomes stepSize. It is both the lower clamp on clampedFreq
    // and a factor in every cutoff.
    setStepSize(filter.minimumFrequency.numericValue);
    setSampleCount(filter.filterOrder);
  }

  //----------------------------------------------------------------------------
  public void setSampleCount(int sampleCount)
  {
    if (sampleCount != this.sampleCount) {
      this.sampleCount = sampleCount;
      baseFilter.setStageCount(sampleCount);
      ampFilter.setStageCount(sampleCount);
      for (int index = 0; index < harmonicCount; ++index) {
        sinFilters[index].setStageCount(sampleCount);
        cosFilters[index].setStageCount(sampleCount);
      }
    }
  }

  //----------------------------------------------------------------------------
  @Override
  public void setInputSignal(double inputSignal)
  {
    timeStep = inputSignal;
  }

  //----------------------------------------------------------------------------
  public void setStepSize(double signal)
  {
    // Filters are retuned only on a real change, and setReading retunes them on every call anyway.
    if (signal != stepSize) {
      stepSize = signal;
      // Cutoff given as a fraction of the sample rate, e.g. 10 at 1000 gives 0.01. setReading
      // later replaces it with stepSize * timeStep.
      ampFilter.setFrequency(signal / SimulatorService.instance.getSampleRate());

      for (int i1 = 0; i1 < harmonicCount; ++i1) {
        sinFilters[i1].setFrequency(signal / SimulatorService.instance.getSampleRate());
        cosFilters[i1].setFrequency(signal / SimulatorService.instance.getSampleRate());
      }
    }
  }

}
