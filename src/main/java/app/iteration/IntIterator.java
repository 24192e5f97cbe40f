package app.iteration;

import java.util.Iterator;

/**
 * An iterator over ints that hands out primitive values through {@link #nextInt()}; the boxed
 * {@link #next()} calls it.
 */
public abstract class IntIterator implements Iterator<Integer> {

    @Override
    public final Integer next() {
        return nextInt();
    }

    public abstract int nextInt();
}
