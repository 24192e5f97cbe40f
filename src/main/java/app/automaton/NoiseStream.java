/*
 * An endless single-channel stream of Gaussian noise: each call to next draws a new value with the
 * given stddev and mean, and sample returns that value whatever channel is asked for.
 */
package app.automaton;

import java.util.Random;

public class NoiseStream implements SignalStream {

    public Random random = new Random();

    /**
     * Stays zero until next is first called.
     */
    public double value;

    @Override
    public double sample(int c) {
        return value;
    }

    @Override
    public int channelCount() {
        return 1;
    }

    @Override
    public void close() {

    }

    public double mean;
    public double stddev;

    public NoiseStream(double stddev, double mean) {
        this.stddev = stddev;
        this.mean = mean;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public void next() {
        value = random.nextGaussian() * stddev + mean;
    }
}
