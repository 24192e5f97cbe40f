/*
 * Models a four-bit register with eight outputs: four follow its bits and four follow their
 * complements. evaluate() samples a clear pin, a clock pin and four data pins through six
 * HalfDelayModel samplers, updates state, then drives each output through its own
 * RandomLevelGenerator and stores the levels in outValue1 to outValue8. prevActive holds the
 * previous clock reading, so a load happens only on the step where pin 9 first reads active.
 * getMatrixValue reports each output as a positive value on one pin and a negated value on a
 * partner pin, and setRange seeds a random state with matching outputs.
 */
package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.cell.HalfDelayModel;
import app.automaton.cell.RandomLevelGenerator;

public class ChannelTwo extends Element2 implements Evaluable {
    /**
     * Indexed by pin 0 to 24. Pins 2, 7, 10 and 15 pair with groups 17 to 20, and pins 3, 6, 11
     * and 14 pair with groups 21 to 24. Pins 17 to 24 pair back in the same order, and every other
     * pin matches only group 0.
     */
    static final public int[] pinCodes = new int[] {0,
            0, 17, 21, 0, 0,
            22, 18, 0, 0, 19,
            23, 0, 0, 24, 20,
            0, 2, 7, 10,
            15, 3, 6, 11,
            14};

    @Override
    public boolean isConnected(int pin, int group) {
        return pinCodes[pin] == group;
    }

    @Override
    public int[] getPinMap(int code) {
        // Returns pinTable[code], which mirrors pinCodes, so pin 2 gives {17} and pin 17 gives
        // {2}; code 0 yields null.
        return pinTable[code];
    }

    @Override
    public double getResistance(int index1, int index2) {
        return 0;
    }

    /**
     * Register value, held in 0 to 15 by the load expression and by setRange.
     */
    public int state;
    /**
     * Clock reading from the previous evaluate() call, used to detect the inactive-to-active step.
     */
    public boolean prevActive;
    /**
     * sampler1 reads pin 1 (clear) and sampler2 reads pin 9 (clock); sampler3 to sampler6 read
     * pins 4, 5, 12 and 13 as data bits 0 to 3.
     */
    public HalfDelayModel sampler1 = new HalfDelayModel();
    public HalfDelayModel sampler2 = new HalfDelayModel();
    public HalfDelayModel sampler3 = new HalfDelayModel();
    public HalfDelayModel sampler4 = new HalfDelayModel();
    public HalfDelayModel sampler5 = new HalfDelayModel();
    public HalfDelayModel sampler6 = new HalfDelayModel();
    /**
     * driver1 to driver4 drive state bits 0 to 3, and driver5 to driver8 drive the complements of
     * the same bits.
     */
    public RandomLevelGenerator driver1 = new RandomLevelGenerator();
    public RandomLevelGenerator driver2 = new RandomLevelGenerator();
    public RandomLevelGenerator driver3 = new RandomLevelGenerator();
    public RandomLevelGenerator driver4 = new RandomLevelGenerator();
    public RandomLevelGenerator driver5 = new RandomLevelGenerator();
    public RandomLevelGenerator driver6 = new RandomLevelGenerator();
    public RandomLevelGenerator driver7 = new RandomLevelGenerator();
    public RandomLevelGenerator driver8 = new RandomLevelGenerator();
    /**
     * Last level of each output, numbered like the drivers; evaluate() compares new levels against
     * these before replacing them.
     */
    public double outValue1;
    public double outValue2;
    public double outValue3;
    public double outValue4;
    public double outValue5;
    public double outValue6;
    public double outValue7;
    public double outValue8;

    @Override
    public double evaluate() {
        // Pin 1 is inverted, so state clears while sampler1 reports false, and the clear takes
        // priority over the clock.
        boolean enable = !sampler1.update(getPinEnergy(1, 2 << 2));
        boolean clockEdge = sampler2.update(getPinEnergy(9, 2 << 2));
        int bit1 = sampler3.update(getPinEnergy(4, 2 << 2)) ? 1 : 0;
        boolean bit2 = sampler4.update(getPinEnergy(5, 2 << 2));
        boolean bit4 = sampler5.update(getPinEnergy(12, 2 << 2));
        boolean bit8 = sampler6.update(getPinEnergy(13, 2 << 2));
        if (enable)
            state = 0;
        else if (clockEdge && !this.prevActive)
            state = bit1 + (bit2 ? 2 : 0) + (bit4 ? 4 : 0) + (bit8 ? 8 : 0);
        // outputs 1-4 follow the state bits, outputs 5-8 their complements
        double out1 = driver1.selectSource((this.state & 0x1) != 0);
        // With state 9 (binary 1001), driver1, driver4, driver6 and driver7 select true and the
        // other four select false.
        double out2 = driver2.selectSource((this.state & 0x2) != 0);
        double out3 = driver3.selectSource((this.state & 0x4) != 0);
        double out4 = driver4.selectSource((this.state & 0x8) != 0);
        double out5 = driver5.selectSource((this.state & 0x1) == 0);
        double out6 = driver6.selectSource((this.state & 0x2) == 0);
        double out7 = driver7.selectSource((this.state & 0x4) == 0);
        double out8 = driver8.selectSource((this.state & 0x8) == 0);
        // All eight new levels are computed before any outValue is replaced, so each difference is
        // taken against the previous call's level. The result is the largest single change, or 0
        // when no output moved.
        double maxDiff = Math.abs(out1 - this.outValue1);
        maxDiff = Math.max(maxDiff, Math.abs(out2 - this.outValue2));
        maxDiff = Math.max(maxDiff, Math.abs(out3 - this.outValue3));
        maxDiff = Math.max(maxDiff, Math.abs(out4 - this.outValue4));
        maxDiff = Math.max(maxDiff, Math.abs(out5 - this.outValue5));
        maxDiff = Math.max(maxDiff, Math.abs(out6 - this.outValue6));
        maxDiff = Math.max(maxDiff, Math.abs(out7 - this.outValue7));
        maxDiff = Math.max(maxDiff, Math.abs(out8 - this.outValue8));
        // Stored only after every difference has been taken.
        this.outValue1 = out1;
        this.outValue2 = out2;
        this.outValue3 = out3;
        this.outValue4 = out4;
        this.outValue5 = out5;
        this.outValue6 = out6;
        this.outValue7 = out7;
        this.outValue8 = out8;
        // Updated last, so the next call sees this call's clock reading.
        this.prevActive = clockEdge;
        return maxDiff;
    }

    @Override
    public Object clone() {
        // Gives the copy new samplers and drivers, while state, prevActive and the outValue fields
        // stay as super.clone() set them. The new objects are not wired to nodes here, so
        // setPowerNet and setGroundNet have to be called on the copy.
        ChannelTwo copy = (ChannelTwo) super.clone();
        copy.sampler1 = new HalfDelayModel();
        copy.sampler2 = new HalfDelayModel();
        copy.sampler3 = new HalfDelayModel();
        copy.sampler4 = new HalfDelayModel();
        copy.sampler5 = new HalfDelayModel();
        copy.sampler6 = new HalfDelayModel();

        copy.driver1 = new RandomLevelGenerator();
        copy.driver2 = new RandomLevelGenerator();
        copy.driver3 = new RandomLevelGenerator();
        copy.driver4 = new RandomLevelGenerator();
        copy.driver5 = new RandomLevelGenerator();
        copy.driver6 = new RandomLevelGenerator();
        copy.driver7 = new RandomLevelGenerator();
        copy.driver8 = new RandomLevelGenerator();
        return copy;
    }

    static public final int[] id17 = new int[]{0x11};
    static public final int[] id21 = new int[]{0x15};
    static public final int[] id22 = new int[]{0x16};
    static public final int[] id18 = new int[]{0x12};
    static public final int[] id19 = new int[]{0x13};
    static public final int[] id23 = new int[]{0x17};
    static public final int[] id24 = new int[]{0x18};
    static public final int[] id20 = new int[]{0x14};
    static public final int[] id2 = new int[]{0x2};
    static public final int[] id7 = new int[]{0x7};
    static public final int[] id10 = new int[]{0xA};
    static public final int[] id15 = new int[]{0xF};
    static public final int[] id3 = new int[]{0x3};
    static public final int[] id6 = new int[]{0x6};
    static public final int[] id11 = new int[]{0xB};
    static public final int[] id14 = new int[]{0xE};

    static public final int[][] pinTable = new int[][]{null,
            NO_PINS,
            id17,
            id21,
            NO_PINS,
            NO_PINS,
            id22,
            id18,
            NO_PINS,
            NO_PINS,
            id19,
            id23,
            NO_PINS,
            NO_PINS,
            id24,
            id20,
            NO_PINS,
            id2,
            id7,
            id10,
            id15,
            id3,
            id6,
            id11,
            id14};

    /**
     * Sets the outNode of every sampler and the highSource of every driver to the power node;
     * setGroundNet sets the ground side of the same objects.
     */
    public void setPowerNet(Node node) {
        sampler1.outNode = node;
        sampler2.outNode = node;
        sampler3.outNode = node;
        sampler4.outNode = node;
        sampler5.outNode = node;
        sampler6.outNode = node;
        driver1.highSource = node;
        driver2.highSource = node;
        driver3.highSource = node;
        driver4.highSource = node;
        driver5.highSource = node;
        driver6.highSource = node;
        driver7.highSource = node;
        driver8.highSource = node;
    }

    /**
     * Sets the inNode of every sampler and the lowSource of every driver to the ground node.
     */
    public void setGroundNet(Node node) {
        sampler1.inNode = node;
        sampler2.inNode = node;
        sampler3.inNode = node;
        sampler4.inNode = node;
        sampler5.inNode = node;
        sampler6.inNode = node;
        driver1.lowSource = node;
        driver2.lowSource = node;
        driver3.lowSource = node;
        driver4.lowSource = node;
        driver5.lowSource = node;
        driver6.lowSource = node;
        driver7.lowSource = node;
        driver8.lowSource = node;
    }

    @Override
    public double getMatrixValue(int pin, int group) {
        // Pins 2, 7, 10 and 15 give outputs 1 to 4, and pins 3, 6, 11 and 14 give outputs 5 to 8.
        // Their partner pins 17 to 24 from pinCodes give the same values negated, for example pin
        // 21 gives -outValue5.
        switch (pin) {
            case 2:
                return this.outValue1;
            case 7:
                return this.outValue2;
            case 10:
                return this.outValue3;
            case 15:
                return this.outValue4;
            case 3:
                return this.outValue5;
            case 6:
                return this.outValue6;
            case 11:
                return this.outValue7;
            case 14:
                return this.outValue8;
            case 17:
                return -this.outValue1;
            case 21:
                return -this.outValue5;
            case 22:
                return -this.outValue6;
            case 18:
                return -this.outValue2;
            case 19:
                return -this.outValue3;
            case 23:
                return -this.outValue7;
            case 24:
                return -this.outValue8;
            case 20:
                return -this.outValue4;
        }
        // Reached for any pin not listed above, such as the clear pin 1 or the clock pin 9.
        throw new AssertionError();
    }

    public static int[] pinIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public void setRange(double max, double min) {
        // Random start value from 0 to 15. Outputs 1 to 4 take pickRandomLevelAlt when their bit
        // is set, and outputs 5 to 8 take it when their bit is clear, matching the complement rule
        // in evaluate().
        int bit = (int) (Math.random() * 16.0D);
        this.state = bit;
        this.outValue1 = (((bit & 0x1) != 0) ? driver1.pickRandomLevelAlt() : driver1.pickRandomLevel());
        this.outValue2 = (((bit & 0x2) != 0) ? driver2.pickRandomLevelAlt() : driver2.pickRandomLevel());
        this.outValue3 = (((bit & 0x4) != 0) ? driver3.pickRandomLevelAlt() : driver3.pickRandomLevel());
        this.outValue4 = (((bit & 0x8) != 0) ? driver4.pickRandomLevelAlt() : driver4.pickRandomLevel());
        this.outValue5 = (((bit & 0x1) == 0) ? driver5.pickRandomLevelAlt() : driver5.pickRandomLevel());
        this.outValue6 = (((bit & 0x2) == 0) ? driver6.pickRandomLevelAlt() : driver6.pickRandomLevel());
        this.outValue7 = (((bit & 0x4) == 0) ? driver7.pickRandomLevelAlt() : driver7.pickRandomLevel());
        this.outValue8 = (((bit & 0x8) == 0) ? driver8.pickRandomLevelAlt() : driver8.pickRandomLevel());
        // Primes prevActive from pin 9, so a clock that is already active at the start is not
        // treated as a new load.
        this.prevActive = sampler2.update(getPinEnergy(9, 2 << 2));
    }
}
