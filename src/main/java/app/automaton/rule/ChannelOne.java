/*
 * Models an eight-bit register whose bit 7 drives a single output level. Each evaluate() call
 * reads the control and data pins through HalfDelayModel latches, then clears, shifts or
 * parallel-loads shiftRegister and sets level from bit 7 through outputDriver. wasActive keeps the
 * previous load-enable reading, so a load happens only on the step where pin 7 or pin 6 first
 * reads active. setPowerNet and setGroundNet wire the latches and the driver to their nodes, and
 * setRange seeds a random register value and primes wasActive.
 */
package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.cell.HalfDelayModel;
import app.automaton.cell.RandomLevelGenerator;

public class ChannelOne extends Element2 implements Evaluable {

    /**
     * Indexed by pin 0 to 16, and isConnected matches a group only when the entry equals it: pin 8
     * pairs with group 13 (0xD), pin 13 pairs with group 8, and every other pin matches only group
     * 0.
     */
    static final public int[] pinCodes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0xD, 0,
            0, 0, 0, 0x8, 0, 0, 0};
    /**
     * Data pins in bit order: entry i loads bit i, so pin 2 sets bit 0 and pin 14 sets bit 7.
     */
    static final public int[] dataPins = new int[]{2, 3, 4, 5, 10, 11, 12, 14};

    @Override
    public boolean isConnected(int pin, int group) {
        return ChannelOne.pinCodes[pin] == group;
    }

    @Override
    public int[] getPinMap(int code) {
        // Returns the pinTable row for code, where pin 8 gives {13} and pin 13 gives {8}; code 0
        // yields null.
        return pinTable[code];
    }

    @Override
    public double getResistance(int index1, int index2) {
        return 0;
    }

    /**
     * Held in 0 to 255 by the mask after a shift, the eight-bit parallel load and setRange; bit 7
     * (128) feeds the output.
     */
    public int shiftRegister;
    /**
     * Load-enable reading from the previous evaluate() call, used to detect the inactive-to-active
     * step.
     */
    public boolean wasActive;
    /**
     * Last level chosen by outputDriver; evaluate() compares the new level against it to compute
     * the change it returns.
     */
    public double level;
    public HalfDelayModel enableLatch = new HalfDelayModel();
    public HalfDelayModel sel7Latch = new HalfDelayModel();
    public HalfDelayModel sel6Latch = new HalfDelayModel();
    public HalfDelayModel sel1Latch = new HalfDelayModel();
    public HalfDelayModel sel15Latch = new HalfDelayModel();
    public HalfDelayModel[] bitLatches = new HalfDelayModel[8];
    public RandomLevelGenerator outputDriver = new RandomLevelGenerator();

    @Override
    public double evaluate() {
        // Pin 9 is inverted, so the clear happens while its latch reports false, and the clear
        // takes priority over any load.
        boolean enableActive = !enableLatch.update(getPinEnergy(9, 2 << 2));
        boolean sel7Active = sel7Latch.update(getPinEnergy(7, 2 << 2));
        boolean sel1Active = sel1Latch.update(getPinEnergy(1, 2 << 2));
        int shiftIn = 0;
        if (sel1Active)
            shiftIn = 1;
        boolean sel6Active = sel6Latch.update(getPinEnergy(6, 2 << 2));
        // Either select pin can request a load.
        boolean loadEnable = sel7Active || sel6Active;
        boolean s15Active = sel15Latch.update(getPinEnergy(15, 2 << 2));
        boolean[] dataInputs = new boolean[8];

        for (int i = 0; i < 8; ++i)
            dataInputs[i] = bitLatches[i].update(getPinEnergy(ChannelOne.dataPins[i], 2 << 2));
        double maxDelta = 0;

        if (enableActive) {
            shiftRegister = 0;
            double newLevel1 = outputDriver.selectSource(false);
            maxDelta = Math.abs(newLevel1 - level);
            level = newLevel1;
        } else if (loadEnable && !wasActive) {
            // pin 15 high: shift in serially, otherwise load all eight data inputs
            if (s15Active) {
                // Example: register 0x81 with pin 1 active becomes 0x102, the mask cuts it to
                // 0x02, and adding the bit gives 0x03, so the output bit drops from 1 to 0.
                shiftRegister <<= 1;
                shiftRegister &= 0xFF;
                shiftRegister += shiftIn;
            } else {
                shiftRegister = 0;
                int mask = 1;
                // Weights dataInputs entry i by 2^i; if only pins 2 and 14 read active, the
                // register becomes 1 + 128 = 129.
                for (int i10 = 0;i10 < 8;i10++) {
                    shiftRegister += dataInputs[i10] ? mask : 0;
                    mask <<= 1;
                }
            }
            // A shift or load step returns its change here. A clear by pin 9 returns its change above.
            double newLevel2 = outputDriver.selectSource((shiftRegister & 128) != 0);
            double delta2 = Math.abs(newLevel2 - level);
            if (delta2 > 0)
                maxDelta = delta2;
            level = newLevel2;
        }
        // Sets level from bit 7 on every call, including calls that neither clear nor load, so
        // level always matches the register when the call ends.
        level = outputDriver.selectSource((shiftRegister & 128) != 0);
        // Stored last, so the next call compares against this call's reading.
        wasActive = loadEnable;
        return maxDelta;
    }

    @Override
    public Object clone() {
        // Replaces each latch and the driver on the copy with a new instance, so the copy shares
        // none of them with this object. This method does not wire them to nodes;
        // Sn74hc166Behavior.clone calls setPowerNet and setGroundNet on the copy afterwards.
        ChannelOne copy = (ChannelOne) super.clone();
        copy.outputDriver = new RandomLevelGenerator();
        copy.enableLatch = new HalfDelayModel();
        copy.sel7Latch = new HalfDelayModel();
        copy.sel6Latch = new HalfDelayModel();
        copy.sel1Latch = new HalfDelayModel();
        copy.sel15Latch = new HalfDelayModel();
        copy.bitLatches = new HalfDelayModel[8];
        for (int c = 0; c < 8; c++)
            copy.bitLatches[c] = new HalfDelayModel();
        return copy;
    }

    static public final int[] pinEight = new int[]{0x8};
    static public final int[] pinThirteen = new int[]{0xd};

    static public final int[][] pinTable = new int[][]{
            null,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            pinThirteen,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            NO_PINS,
            pinEight,
            NO_PINS,
            NO_PINS,
            NO_PINS};

    /**
     * Points the driver's high source and every latch's outNode at the power node; setGroundNet
     * sets the ground side of the same objects.
     */
    public void setPowerNet(Node node) {

        outputDriver.highSource = node;
        enableLatch.outNode = node;
        sel7Latch.outNode = node;
        sel6Latch.outNode = node;
        sel1Latch.outNode = node;
        sel15Latch.outNode = node;
        for (int i = 0; i < 8; i++)
            bitLatches[i].outNode = node;
    }

    public void setGroundNet(Node node) {

        outputDriver.lowSource = node;
        enableLatch.inNode = node;
        sel7Latch.inNode = node;
        sel6Latch.inNode = node;
        sel1Latch.inNode = node;
        sel15Latch.inNode = node;
        for (int i = 0; i < 8; i++)
            bitLatches[i].inNode = node;
    }

    public ChannelOne() {
        for (int i = 0; i < 8; i++)
            bitLatches[i] = new HalfDelayModel();
    }

    @Override
    public double getMatrixValue(int pin, int group) {
        // 8 + 5 is pin 13, which gets level; every other pin gets -level.
        return pin == 8 + 5 ? level : -level;
    }

    public static int[] pinIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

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
        // Random start value from 0 to 255; the initial level comes from pickRandomLevelAlt when
        // bit 7 is set and from pickRandomLevel when it is clear.
        int bit = (int) (Math.random() * 256.0D);
        shiftRegister = bit;
        level = (shiftRegister & 0x80) != 0 ? outputDriver.pickRandomLevelAlt() : outputDriver.pickRandomLevel();

        boolean sel7Active = sel7Latch.update(getPinEnergy(7, 2 << 2));
        boolean sel6Active = sel6Latch.update(getPinEnergy(6, 2 << 2));
        // Primes wasActive from pins 7 and 6, so a select that is already active at the start does
        // not count as a new load on the first evaluate().
        wasActive = sel7Active || sel6Active;
    }
}
