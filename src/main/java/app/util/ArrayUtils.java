/*
 * Static helpers for comparing and copying byte ranges, matching and replacing string regions,
 * bounds and null checks, reflective provider creation, floor modulo and assertions. The replace
 * method relies on delimitedRanges, which splits a string into inclusive index ranges between
 * delimiter matches, and then joins the parts with the new value.
 */
package app.util;

import app.support.exceptions.Exceptions;
import app.range.IntRange;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

public class ArrayUtils {
    /**
     * Only obj is null-checked. Out-of-range offsets fail with the array's own index exception,
     * and a byteCount of 0 returns true.
     */
    public static final boolean rangeEquals(byte[] obj, int offset, byte[] other, int otherOffset, int byteCount) {
        if (obj == null) {
            Exceptions.throwParameterNotNull("a");
            // If the helper returns, throwing null raises a NullPointerException, so this branch
            // always ends in an exception.
            throw null;
        }
        for (int index = 0; index < byteCount; index++) {
            if (obj[index + offset] != other[index + otherOffset]) {
                return false;
            }
        }
        return true;
    }

    public static final void copyRange(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        if (src == null) {
            Exceptions.throwParameterNotNull("src");
            throw null;
        }
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }


    public static final boolean regionMatches(java.lang.String receiver, int thisOffset, java.lang.String other, int otherOffset, int length, boolean ignoreCase) {
        if (receiver == null) {
            Exceptions.throwParameterNotNull("$receiver");
            throw null;
        }
        if (other == null) {
            Exceptions.throwParameterNotNull("other");
            throw null;
        }

        if (!ignoreCase) {
            // Both overloads return false when an offset is negative or the region runs past
            // either string.
            return receiver.regionMatches(thisOffset, other, otherOffset, length);
        }
        return receiver.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    // Splits the receiver at every occurrence of oldValue and joins the parts with newValue.
    public static java.lang.String replace(java.lang.String receiver, java.lang.String oldValue, java.lang.String newValue, boolean ignoreCase, int defaultMask) {
        int count = 0;
        // bit 4 of the mask means ignoreCase was left at its default
        boolean ignore = (defaultMask & 4) != 0 ? false : ignoreCase;
        List<java.lang.String> listOf = Arrays.asList(oldValue);
        Exceptions.checkNotNull(listOf, "ArraysUtilJVM.asList(this)");
        Iterable<IntRange> ranges = delimitedRanges(receiver, listOf, ignore);
        StringBuilder builder = new StringBuilder();
        builder.append("");
        Iterator<IntRange> iterator = ranges.iterator();
        while (iterator.hasNext()) {
            IntRange range = iterator.next();
            if (range == null) {
                Exceptions.throwParameterNotNull("it");
                throw null;
            }
            // range.last is the last index of the part, inclusive, so it needs +1 to become
            // subSequence's exclusive end.
            java.lang.String part = receiver.subSequence(range.first, range.last + 1).toString();
            // newValue goes before every part except the first. For example, "a,b,,c" with "," and
            // ";" gives the parts a, b, empty and c, joined to "a;b;;c".
            if (++count > 1) {
                builder.append(newValue);
            }
            builder.append(part);
        }
        builder.append("");
        java.lang.String result = builder.toString();
        Exceptions.checkNotNull(result, "joinTo(StringBuilder(), \u2026ed, transform).toString()");
        return result;
    }

    /**
     * The index ranges of the parts of receiver between occurrences of any of the delimiters,
     * searched from the left. An empty delimiter matches at every index.
     */
    private static List<IntRange> delimitedRanges(java.lang.String receiver, List<java.lang.String> delimiters, boolean ignoreCase) {
        List<IntRange> ranges = new java.util.ArrayList<>();
        int currentStartIndex = 0;
        int nextSearchIndex = 0;
        // A nextSearchIndex of -1 ends the loop once the tail range is added. At each index, the
        // first matching delimiter in list order wins, and the index may reach receiver.length()
        // so an empty delimiter can match at the end.
        while (nextSearchIndex >= 0) {
            int matchIndex = -1;
            int matchLength = 0;
            if (nextSearchIndex <= receiver.length()) {
                for (int index = nextSearchIndex; index <= receiver.length() && matchIndex < 0; index++) {
                    for (java.lang.String delimiter : delimiters) {
                        if (receiver.regionMatches(ignoreCase, index, delimiter, 0, delimiter.length())) {
                            matchIndex = index;
                            matchLength = delimiter.length();
                            break;
                        }
                    }
                }
            }
            if (matchIndex < 0) {
                // A range whose last is one less than its first is empty. An empty receiver gives
                // exactly one such part.
                ranges.add(new IntRange(currentStartIndex, receiver.length() - 1));
                nextSearchIndex = -1;
            } else {
                ranges.add(new IntRange(currentStartIndex, matchIndex - 1));
                currentStartIndex = matchIndex + matchLength;
                // After a zero-length match, the search moves on one index; otherwise it would
                // match the same place again. So "ab" split by "" gives "", "a", "b" and "", and
                // replace with "-" yields "-a-b-".
                nextSearchIndex = currentStartIndex + (matchLength == 0 ? 1 : 0);
            }
        }
        return ranges;
    }

    public static <T> T requireNonNull(T nonNull, Object message) {
        if (nonNull == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return nonNull;
    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // ORing offset and byteCount is negative when either one is. Comparing size - offset
        // avoids overflow in offset + byteCount: size 10, offset 4 and byteCount 7 fail because 6
        // < 7.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static <T> T instantiateProvider(Class<?> cls, Class<T> service) {
        // asSubclass rejects classes that are not the service type, and getConstructor requires a
        // public no-argument constructor. Any failure is wrapped in a ServiceConfigurationError
        // that keeps the cause.
        try {
            return (T) cls.asSubclass(service).getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            throw new ServiceConfigurationError("Provider " + cls.getName() + " could not be instantiated.", e);
        }
    }

    public static final int floorMod(int mod, int other) {
        // Only a negative remainder is shifted up, so -7 and 3 give -1 + 3 = 2. A positive
        // remainder is left as it is, so 7 and -3 give 1. An other of 0 throws
        // ArithmeticException.
        int remainder = mod % other;
        if (remainder < 0) {
            remainder += other;
        }
        return remainder;
    }


    /**
     * All four of these checks throw an AssertionError with no message when the value is false,
     * whether or not Java assertions are enabled.
     */
    public static void assertTrue(boolean value) {

        if (!value)
            throw new AssertionError();
    }

    public static void assertCondition(boolean value) {

        if (!value)
            throw new AssertionError();
    }

    public static void assertState(boolean value) {

        if (!value)
            throw new AssertionError();
    }

    public static void assertFlag(boolean value) {

        if (!value)
            throw new AssertionError();
    }
}
