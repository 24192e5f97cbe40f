/*
 * Models an eight-bit parallel-load register with eight separate outputs. evaluate() reads a clear
 * pin, a clock pin and eight data pins through HalfDelayModel latches, updates state, then drives
 * each bit through its own RandomLevelGenerator into outValues. prevActive holds the last clock
 * reading, so a load happens only on the step where pin 11 first reads active. In getMatrixValue
 * each output has a pin that reports its level and a partner pin that reports the negation, and
 * setRange seeds a random state and primes prevActive.
 */
package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.cell.HalfDelayModel;
import app.automaton.cell.RandomLevelGenerator;

public class ChannelThree extends Element2 implements Evaluable {
    /**
     * Indexed by pin 0 to 28. Output pins 2, 5, 6, 9, 12, 15, 16 and 19 pair in order with groups
     * 21 to 28, and pins 21 to 28 pair back with those output pins. Every other pin matches only
     * group 0.
     */
    static final public int[] pinCodes = new int[] {0,
            0, 21, 0, 0, 22,
            23, 0, 0, 24, 0,
            0, 25, 0, 0, 26,
            27, 0, 0, 28, 0,
            2, 5, 6, 9, 12,
            15, 16, 19};

    // output bit driven at each pin
    static public int[] pinIndexMap = new int[] {-1, -1, 0, -1, -1,
            1, 2, -1, -1, 3,
            -1, -1, 4, -1, -1,
            5, 6, -1, -1, 7,
            -1, 0, 1, 2, 3,
            4, 5, 6, 7, 8};

    /**
     * Data pins in bit order: pin 3 loads bit 0 and pin 18 loads bit 7.
     */
    static final public int[] dataPins = new int[] {3, 4, 7, 8, 0xD, 0xE, 0x11, 0x12};

    @Override
    public boolean isConnected(int pin, int group) {
        return pinCodes[pin] == group;
    }

    @Override
    public int[] getPinMap(int code) {
        return pinTable[code];
    }

    /**
     * Current level of each output bit, indexed like the bits of state; evaluate() compares new
     * levels against these to find its return value.
     */
    public double[] outValues = new double[8];
    public HalfDelayModel enableLatch = new HalfDelayModel();
    public HalfDelayModel sel11Latch = new HalfDelayModel();
    public HalfDelayModel[] bitLatches = new HalfDelayModel[8];
    public RandomLevelGenerator[] bitDrivers = new RandomLevelGenerator[8];
    /**
     * Register value, held in 0 to 255 by the load loop and by setRange.
     */
    public int state;
    public boolean prevActive;

    @Override
    public double evaluate() {
        double maxDelta = 0;
        boolean clockActive = sel11Latch.update(getPinEnergy(11, 10));
        // Pin 1 is inverted: the register clears while its latch reports false, whatever the clock
        // does.
        boolean enableActive = !enableLatch.update(getPinEnergy(1, 10));
        boolean[] dataBits = new boolean[8];

        for (int i = 0; i < 8 ; i++) {
            dataBits[i] = bitLatches[i].update(getPinEnergy(ChannelThree.dataPins[i], 10));
        }

        if (enableActive)
            state = 0;
        else if (clockActive && !prevActive) {
            state = 0;
            int mask = 1;
            // Example: pins 3 and 8 read active and the rest inactive, giving 1 + 8 = 9.
            for (int i10 = 0; i10 < 8; i10++) {
                state += dataBits[i10] ? mask : 0;
                mask <<= 1;
            }
        }
        // Drives all eight outputs on every call, even when state did not change, and keeps the
        // largest absolute change. When state goes from 0 to 9, only bits 0 and 3 move, and the
        // result is the larger of those two level changes.
        int mask = 1;
        for (int i10 = 0; i10 < 8; i10++) {
            double level = bitDrivers[i10].selectSource((state & mask) != 0);
            double delta = Math.abs(outValues[i10] - level);
            if (delta > maxDelta)
                maxDelta = delta;
            outValues[i10] = level;
            mask <<= 1;
        }
        // Stored after the load decision, so the next call sees this call's clock reading.
        prevActive = clockActive;
        return maxDelta;
    }

    @Override
    public Object clone() {
        ChannelThree copy = (ChannelThree) super.clone();
        // Gives the copy its own outValues array plus new latches and drivers. The new objects are
        // not wired to nodes here, so setPowerNet and setGroundNet have to be called on the copy.
        copy.outValues = outValues.clone();
        copy.enableLatch = new HalfDelayModel();
        copy.sel11Latch = new HalfDelayModel();
        copy.bitLatches = new HalfDelayModel[8];
        copy.bitDrivers = new RandomLevelGenerator[8];
        for (int i = 0 ; i < 8 ; i++) {
            copy.bitLatches[i] = new HalfDelayModel();
            copy.bitDrivers[i] = new RandomLevelGenerator();
        }
        return copy;
    }

    @Override
    public double getResistance(int index1, int index2) {
        return 0;
    }


    static public final int[] id21 = new int[] {0x15};
    static public final int[] id2 = new int[] {0x2};
    static public final int[] id22 = new int[] {0x16};
    static public final int[] id5 = new int[] {0x5};
    static public final int[] id23 = new int[] {0x17};
    static public final int[] id6 = new int[] {0x6};
    static public final int[] id24 = new int[] {0x18};
    static public final int[] id9 = new int[] {0x9};
    static public final int[] id25 = new int[] {0x19};
    static public final int[] id12 = new int[] {0xC};
    static public final int[] id26 = new int[] {0x1A};
    static public final int[] id15 = new int[] {0xF};
    static public final int[] id27 = new int[] {0x1B};
    static public final int[] id16 = new int[] {0x10};
    static public final int[] id28 = new int[] {0x1C};
    static public final int[] id19 = new int[] {0x13};

    static public final int[][] pinTable = new int[][] {
            null,
            NO_PINS,
            id21,
            NO_PINS,
            NO_PINS,
            id22,
            id23,
            NO_PINS,
            NO_PINS,
            id24,
            NO_PINS,
            NO_PINS,
            id25,
            NO_PINS,
            NO_PINS,
            id26,
            id27,
            NO_PINS,
            NO_PINS,
            id28,
            NO_PINS,
            id2,
            id5,
            id6,
            id9,
            id12,
            id15,
            id16,
            id19};

    /**
     * Sets the high source of every driver and the outNode of every latch to the power node;
     * setGroundNet sets the ground side of the same objects.
     */
    public void setPowerNet(Node node) {
        for (int i = 0; i < 8; i++) {
            bitDrivers[i].highSource = node;
            bitLatches[i].outNode = node;
        }
        enableLatch.outNode = node;
        sel11Latch.outNode = node;
    }

    public void setGroundNet(Node node) {
        for (int i = 0; i < 8; i++) {
            bitDrivers[i].lowSource = node;
            bitLatches[i].inNode = node;
        }
        enableLatch.inNode = node;
        sel11Latch.inNode = node;
    }

    @Override
    public double getMatrixValue(int pin, int group) {
        int index = pinIndexMap[pin];
        // Pins 1 to 20 report the bit's level and pins 21 and above report its negation, so pin 5
        // gives outValues[1] and pin 22 gives -outValues[1].
        return pin <= 20 ? outValues[index] : -outValues[index];
    }

    public static int[] pinIds = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }

    @Override
    public String getType() {
        return "U";
    }

    public ChannelThree() {
        for (int i = 0; i < 8; i++) {
            bitLatches[i] = new HalfDelayModel();
            bitDrivers[i] = new RandomLevelGenerator();
        }
    }

    @Override
    public void setRange(double max, double min) {
        // Random start value from 0 to 255. Each outValues entry comes from pickRandomLevelAlt
        // when its bit is set and from pickRandomLevel when it is clear.
        state = (int) (Math.random() * 256.0D);

        int mask = 1;
        for (int i7 = 0; i7 < 8; i7++) {
            outValues[i7] = (state & mask) != 0 ? bitDrivers[i7].pickRandomLevelAlt() : bitDrivers[i7].pickRandomLevel();
            mask <<= 1;
        }
        // Primes prevActive from pin 11, so a clock that is already active at the start is not
        // treated as a new load.
        prevActive = sel11Latch.update(getPinEnergy(11, 10));
    }
}
