/*
 * Specialises IntProgression to a step of 1 and compares, hashes and prints using the two bounds
 * alone.
 */
package app.range;

public final class IntRange extends IntProgression {
    public static final IntRange NULL = null;
    /**
     * Start 1 and end 0 make first greater than last, so this instance is empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int end) {
        super(start, end, 1);
    }

    /**
     * As in the base class, any two empty ranges are equal and share hashCode -1.
     */
    public boolean equals(Object other) {
        return (other instanceof IntRange) && (isEmpty() && ((IntRange) other).isEmpty() || this.first == ((IntRange) other).first && this.last == ((IntRange) other).last);
    }

    public int hashCode() {
        return isEmpty() ? -1 : (31 * first + last);
    }

    public boolean isEmpty() {
        return this.first > this.last;
    }

    public String toString() {
        return first + ".." + last;
    }
}
