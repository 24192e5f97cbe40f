/*
 * Per-pin current probe that accumulates weighted samples between commits: accumulate adds each
 * sample into weighted sums, commitChanges turns them into an average and clears them, and
 * setRange clears everything. The latest sample is what getReal and getScalarValue report, while
 * applyCharge stores the phasor for AC analysis.
 */
package app.circuit.element;

import app.automaton.CircuitElement;
import app.automaton.Measuring;
import app.matrix.Complex;
import app.util.PaintUtil;

public class IntegratingMeter extends BaseMeter implements Measuring, Measurable
{
  //----------------------------------------------------------------------------
  public CircuitElement source;
  public int harmonicIndex;
  public double phaseAccum;
  public double sumWeighted;
  public double average;
  public double sampleCount;
  public double sumSquares;
  /** Set while this probe is stamped into the solver as a pin-current probe. */
  public boolean isStamped;

  //----------------------------------------------------------------------------
  public IntegratingMeter(CircuitElement source, int harmonicIndex)
  {
    this.source = source;
    this.harmonicIndex = harmonicIndex;
    isStamped = true;
  }

  //----------------------------------------------------------------------------
  public void accumulate(double value, double weight, double t0, double timeDelta)
  {
    // A NaN sample would spread into every sum, so it is rejected with AssertionError.
    if (Double.isNaN(value)) {
      throw new AssertionError();
    }

    scalarInput = value;
    sumWeighted += value * weight;
    // Divides by timeDelta, so a call with t0 below 1 needs a non-zero timeDelta.
    if (t0 < 1.0) {
      phaseAccum += value * t0 / timeDelta;
      phaseAccum %= 20.0;
    }
    // Java's % keeps the dividend's sign, so a negative total is shifted up: -3 % 20 is -3, which
    // becomes 17, keeping phaseAccum in [0, 20).
    if (phaseAccum < 0.0) {
      phaseAccum += 20.0;
    }
    sumSquares += value * value * weight;
    // sampleCount is a sum of weights, not a count; with weight 1 per call the two match.
    sampleCount += weight;
  }

  //----------------------------------------------------------------------------
  @Override
  public double getReal()
  {
    return scalarInput;
  }

  //----------------------------------------------------------------------------
  @Override
  public String getLabel3()
  {
    StringBuilder result = PaintUtil.newLabelBuilder("I(");
    result.append(source.getLabel());
    result.append(", ");
    result.append(harmonicIndex);
    result.append(")");
    return result.toString();
  }

  //----------------------------------------------------------------------------
  @Override
  public void commitChanges()
  {
    // With no weight accumulated, the previous average stays and the sums are left alone.
    if (sampleCount == 0.0) {
      return;
    }
    // Example: value 2 with weight 1 and value 4 with weight 3 give 14 / 4 = 3.5.
    average = sumWeighted / sampleCount;

    double sqsum = sumSquares / sampleCount;
    double rms = Math.sqrt(sqsum);

    // phaseAccum is not cleared here; only setRange resets it.
    sumSquares = 0.0;
    sampleCount = 0.0;
    sumWeighted = 0.0;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setRange(double altTx, double altTanRes)
  {
    sumWeighted = 0;
    phaseAccum = 0;
    sampleCount = 0.0;
    sumSquares = 0.0;
    average = 0.0;
  }

  //----------------------------------------------------------------------------
  @Override
  public void setInputSignal(double inputSignal)
  {
  }

  //----------------------------------------------------------------------------
  /** Records the probed pin's phasor current (AC analysis). */
  public void applyCharge(Complex value)
  {
    complexInput = value;
  }

  //----------------------------------------------------------------------------
  /** The probed pin current. */
  @Override
  public double getScalarValue()
  {
    return scalarInput;
  }

  //----------------------------------------------------------------------------
  @Override
  public Complex getComplexValue()
  {
    return complexInput;
  }

}
