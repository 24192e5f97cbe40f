/*
 * Models an arithmetic sequence of ints from first to last by a non-zero step. The constructor
 * moves last inward so that it is reached exactly by whole steps from first. iterator passes the
 * three fields to IntProgressionIterator, and equals, hashCode and isEmpty treat every empty
 * progression as one value.
 */
package app.range;

import app.util.ArrayUtils;
import java.util.Iterator;

public class IntProgression implements Iterable<Integer> {

    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int end, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero");
        }
        this.first = start;
        if (step > 0) {
            if (first < end) {
                // Pulls end down to the nearest value at or below it that is first plus a multiple
                // of step; e.g. start 0, end 10, step 3: 10 mod 3 is 1 and 0 mod 3 is 0, so end
                // becomes 9, giving 0, 3, 6, 9.
                end -= ArrayUtils.floorMod(ArrayUtils.floorMod(end, step) - ArrayUtils.floorMod(first, step), step);
            }
        } else if (step < 0) {
            if (first > end) {
                // Mirror case for a negative step, where end rises to the nearest reachable value;
                // e.g. start 10, end 0, step -3: 10 mod 3 is 1 and 0 mod 3 is 0, so end becomes 1,
                // giving 10, 7, 4, 1.
                end += ArrayUtils.floorMod(ArrayUtils.floorMod(first, -step) - ArrayUtils.floorMod(end, -step), -step);
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        this.last = end;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntProgressionIterator(first, last, step);
    }

    @Override
    public boolean equals(Object other) {
        // Any two empty progressions compare equal whatever their bounds, which is why hashCode
        // gives every empty one the same -1.
        return (other instanceof IntProgression) && (isEmpty() && ((IntProgression) other).isEmpty() || this.first == ((IntProgression) other).first && this.last == ((IntProgression) other).last && this.step == ((IntProgression) other).step);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? -1 : (31 * (31 * first + last) + step);
    }

    public boolean isEmpty() {
        // Bounds are only adjusted when first lies before end, so a progression is empty exactly
        // when start was already past end in the step's direction.
        return step > 0 ? first > last : first < last;
    }

    public String toString() {
        return step > 0 ? (first + ".." + last + " step " + step) : (first + " downTo " + last + " step " + (-step));
    }
}
