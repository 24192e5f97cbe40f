package app.circuit.view;

import app.util.PreconditionUtils;

/**
 * A ring buffer holding at most capacity entries. tail points to the slot before the oldest entry.
 * reserve() must run before add or get.
 */
public class CircularBooleanBuffer {

    public boolean[] entries;
    public int head;
    public int tail;
    public int dropped;
    public int capacity;

    public CircularBooleanBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void add(boolean entry) {
        head++;
        // have we reached the end of the available array? If so, re-wrap
        if (head == entries.length) head = 0;
        if (head == tail) {
            // the head reached the tail: drop the oldest entry
            tail++;
            tail %= entries.length; // just wrap around if needed
            // Counts entries that were overwritten.
            dropped++;
        }
        entries[head] = entry;
    }

    public void reserve() {
        // one extra slot so that a full buffer differs from an empty one
        if (entries == null)
            entries = new boolean[capacity + 1];
    }

    public boolean get(int n) {
        if (n >= size())
            throw new IndexOutOfBoundsException();
        if (n < 0) {
            PreconditionUtils.check(false);
        }
        // Index 0 is the oldest entry. With 4 slots, tail 2 and n 1, ptr 4 wraps to 0.
        int ptr = n + tail + 1;
        if (ptr >= entries.length) ptr -= entries.length;
        return entries[ptr];
    }

    public int size() {
        int l = head - tail;
        if (l < 0) l += entries.length;
        return l;
    }

}
