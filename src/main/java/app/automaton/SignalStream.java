package app.automaton;

import java.io.IOException;

/**
 * Provides the values of a signal, one time point after another.
 */
public interface SignalStream {
    /**
     * Whether there is any more a value to sample in this stream.
     */
    boolean hasNext() throws IOException;

    /**
     * Advances so that {@link #sample} will return values corresponding to the next time point.
     */
    void next() throws IOException;

    /**
     * The number of channels provided in each sample.
     */
    int channelCount();

    /**
     * The value of the given channel at the current time point.
     *
     * @param c - the channel to sample
     */
    double sample(int c);

    /**
     * Releases whatever the stream holds. The generator-backed streams in this package do nothing
     * here and always report one channel.
     */
    public void close() throws IOException;
}
