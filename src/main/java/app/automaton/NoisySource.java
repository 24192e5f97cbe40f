package app.automaton;

import java.util.Random;

/**
 * A source of uniformly distributed noise
 */

public class NoisySource implements SignalStream {

  /**
   * A generator of random double values
   */
  public Random random = new Random();
  /**
   * The current signal value
   */
  public double output;
  /**
   * The waveform amplitude
   */
  public double amplitude;
  /**
   * The waveform offset
   */
  public double offset;

  /**
   * Creates a new instance of {@code NoisySource}
   *
   * @param amplitude The output amplitude
   * @param offset    The output offset
   */
  public NoisySource(double amplitude, double offset) {
    this.amplitude = amplitude;
    this.offset = offset;
  }

  /**
   * channelIndex is ignored, and output stays 0 until next() is first called.
   */
  @Override public double sample(int channelIndex) {
    return output;
  }

  @Override public int channelCount() {
    return 1;
  }

  @Override public void close() {
    // Do nothing
  }

  @Override public boolean hasNext() {
    return true;
  }

  @Override public void next() {
    // Maps nextDouble's [0, 1) to [-1, 1), so output lies in [offset - amplitude, offset +
    // amplitude); e.g. amplitude 2, offset 1 gives [-1, 3).
    output = amplitude * 2d * (random.nextDouble() - 0.5d) + offset;
  }
}
