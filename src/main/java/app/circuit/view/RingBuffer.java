package app.circuit.view;

import app.tasks.TextUtil;

import app.util.PreconditionUtils;

/**
 * Ring of capacity + 1 slots. Items sit at tail+1 through head, and head == tail means empty. Call
 * reserve or startAt before adding or reading.
 */
public class RingBuffer {
    public double[] samples;
    public int tail;
    public int head;
    
    public int dropped;
    public double min;
    public double max;

    public int capacity;
    
    /** Capacity just sets the maximum size of the ring buffer, you can over-fill it. */
    public RingBuffer(int capacity) {
	// Capacity 0 gives a single slot, so every push is dropped at once and size stays 0.
	TextUtil.check(capacity >= 0);
	this.capacity = capacity;
    }

    /** 
     * Adds an item at the "head" of the ring buffer. When the ring is full, the oldest item at the
     * "tail" is dropped.
     *
     * @param s The value to append to the end of the ring buffer, or "head" of the ring.
     */
    public void add(double s) {
	// Head advances before the write, so the slot at tail always stays unused.
	++head;
	if (head == samples.length) {
	    head = 0;
	}
	// The ring is full. The oldest item is dropped and counted. With capacity 3 (4 slots), a
	// fourth push leaves size at 3 and dropped at 1.
	if (head == tail) {
	    ++tail;
	    ++dropped;
	    if (tail == samples.length) {
		tail = 0;
	    }
	}
	
	samples[head] = s;
    }


    /**
     * Scans a linear region of interest for an index range within the ring buffer and updates
     * the min/max for the buffer.
     */
    public void scanRange(int start, int end, int step, boolean firstMatters) {
	if (start >= end) return;
	
	// start,end are indexes in the queue, not into the tail:head ring
	if (start >= size() || end > size()) throw new IndexOutOfBoundsException();
	
	// The first queued item is one past tail.
	int s = tail + start + 1;
	if (s >= samples.length) s -= samples.length;

	while(start < end) {
	    double v = samples[s];
	    // Only one subtraction wraps the index, so step must not exceed the array length.
	    s += step;
	    
	    // NaN and infinities never touch min/max. With firstMatters, zeros are skipped too.
	    if (!Double.isNaN(v) && !Double.isInfinite(v) && (!firstMatters || v != 0)) {
		if (v < min) min = v;
		if (v > max) max = v;
	    }
	    
	    if (s >= samples.length) s -= samples.length;
	    start += step;
	}
    }
    
    /** True if the sample array has been allocated. */
    public boolean hasSamples() {
	return this.samples != null;
    }
    
    /**
     * Lazy allocate the buffer.
     */
    public void reserve() {
	// One extra slot tells a full ring apart from an empty one.
	if (samples == null) samples = new double[capacity + 1];
    }
    
    /**
     * Sets up for receiving a stream of n items (tail) and then getting the (n+1)th item (head).
     * 
     * @param n Start position for the head, relative to the tail.
     */
    public void startAt(int n) {
	// Earlier contents are discarded. Size becomes n, and those n slots read as zero.
	this.samples = new double[capacity + 1];
	tail = 0;
	head = n;
    }
    
    /** 
     * Returns the nth value in the "queue portion" of the buffer, like a normal queue.
     * That is, n is distance from the "tail".
     */
    public double get(int n) {
	if (n >= size()) {
	    PreconditionUtils.checkState(n < size());
	}
	if (n < 0) {
	    PreconditionUtils.checkCondition(n >= 0);
	}
	int s = (tail + n + 1);
	if (s < 0) {
	    PreconditionUtils.checkInvariant(s >= 0);
	}
	
	PreconditionUtils.assertState(samples != null);
	return samples[s % samples.length];
    }
    
    /** Returns the maximum value found by scanRange() since the last reset().  */
    public double getMax() {
	return max;
    }
    
    /** Returns the minimum value found by scanRange() since the last reset().  */
    public double getMin() {
	return min;
    }

    /** Returns the number of values in the buffer. */
    public int size() {
	// For example, with 5 slots, tail 3 and head 1: -2 + 5 = 3 items.
	int s = (head - tail);
	// If head is less than tail (due to wraparound), we'll get a negative result. Boost back
	// to the positive domain.
	if (s < 0) {
	    s = s + samples.length;
	}
	PreconditionUtils.assertState(s >= 0);
	
	return s;
    }

    /** 
     * Pushes the given number of zeros.
     */
    public void pad(int zs) {
	for(int j = 0; j < zs; j++) add(0);
    }

    /**
     * Makes the buffer hold n items: the oldest items are dropped, or zeros are added.
     */
    public void resize(int n) {
	reserve();
	while (size() > n) {
	    ++tail;
	    if (tail == samples.length) {
		tail = 0;
	    }
	}
	pad(n - size());
    }

    /**
     * Reset to initial min/max states, which is really just infinity and -infinity, respectively.
     */
    public void reset() {
	// Extremes are set so the first scanned value replaces both.
	min = Double.MAX_VALUE;
	max = -Double.MAX_VALUE;
    }
};
