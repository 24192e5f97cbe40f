/*
 * An endless single-channel stream that samples a WaveGenerator at a fixed rate. next keeps the
 * value from before the step, advances the generator by 1/step, and copies the new angle into
 * previousAngle so the next advance continues from it.
 */
package app.automaton;

public class WaveStream implements SignalStream {
    public WaveGenerator generator;
    public double value;
    public double step;

    public WaveStream(WaveGenerator generator, double step) {
        this.generator = generator;
        this.step = step;
        // Advancing by zero fills generator.value, so the first next has a value to return.
        generator.advance(0);
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public void next() {
        value = generator.value;
        // step acts as a rate, e.g. a step of 1000 advances the generator by 0.001 per sample.
        generator.advance(1 / step);
        generator.previousAngle = generator.accumulatedAngle;
    }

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
}
