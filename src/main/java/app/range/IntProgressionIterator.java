/*
 * Walks a progression by adding step to next until it equals last, using more to record whether
 * last itself has been returned yet.
 */
package app.range;

import app.iteration.IntIterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    public final int step;
    public final int last;
    public boolean more;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        this.more = step > 0 ? first <= last : first >= last;
        // For an empty progression, next is parked on last with more false, so a nextInt call
        // takes the last-equals branch and throws.
        this.next = more ? first : last;
    }

    @Override
    public boolean hasNext() {
        return more;
    }

    @Override
    public int nextInt() {
        int value = next;
        // Stopping on equality rather than on passing last relies on last being reachable from
        // first by whole steps, as IntProgression ensures, and keeps next from ever being advanced
        // beyond last.
        if (value == last) {
            if (!more) {
                throw new NoSuchElementException();
            }
            more = false;
        } else {
            next += step;
        }
        return value;
    }
}
