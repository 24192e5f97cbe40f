package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.cell.HalfDelayModel;
import app.automaton.cell.RandomLevelGenerator;

/**
 * DM9368 core: a hexadecimal 7-segment decoder with input latch. A0 to A3 are pins 7, 1, 2 and 6;
 * the latch follows them while pin 3 (LE) is low and holds while it is high. With pin 5 (RBI) low
 * and a code of 0 the display blanks and pin 4 (RBO) goes low. Segments a to g (pins 13, 12, 11,
 * 10, 9, 15, 14) are driven against partner pins 16 to 22 and RBO against pin 8. Inputs are read
 * against pin 8 (ground, set by setGrid); the high level is the node of dial.
 */
public class BitmaskRule extends Element2 implements Evaluable {
    /**
     * The supply the segment drivers switch to.
     */
    public static class Dial {
        public Node node;
    }

    /** Segment pins of a to g. */
    public static final int[] segmentPins = new int[]{13, 12, 11, 10, 9, 15, 14};
    /** Address pins of A0 to A3. */
    public static final int[] addressPins = new int[]{7, 1, 2, 6};
    /**
     * Segments lit for codes 0 to 15, bit 0 = a ... bit 6 = g.
     */
    public static final int[] font = new int[]{
            0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07,
            0x7F, 0x6F, 0x77, 0x7C, 0x39, 0x5E, 0x79, 0x71,
    };
    /**
     * Indexed by pin 0 to 22: each driven pin names its partner, 0 means the pin drives nothing.
     */
    public static final int[] partnerPins = new int[]{
            0, 0, 0, 0, 8, 0, 0, 0, 4, 20, 19, 18, 17, 16, 22, 21,
            13, 12, 11, 10, 9, 15, 14,
    };

    public static final int[] pinIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
    };

    public Dial dial = new Dial();
    public Node grid;
    public int latched;
    public double[] levels = new double[7];
    public double blankLevel;
    public HalfDelayModel enableLatch = new HalfDelayModel();
    public HalfDelayModel blankLatch = new HalfDelayModel();
    public HalfDelayModel[] addressLatches = new HalfDelayModel[4];
    public RandomLevelGenerator[] drivers = new RandomLevelGenerator[7];
    public RandomLevelGenerator blankDriver = new RandomLevelGenerator();

    public BitmaskRule() {
        for (int i = 0; i < 4; i++)
            addressLatches[i] = new HalfDelayModel();
        for (int i = 0; i < 7; i++)
            drivers[i] = new RandomLevelGenerator();
    }

    /**
     * Sets the ground node of the input thresholds and the low output level.
     */
    public void setGrid(Node node) {
        grid = node;
        enableLatch.inNode = node;
        blankLatch.inNode = node;
        blankDriver.lowSource = node;
        for (int i = 0; i < 4; i++)
            addressLatches[i].inNode = node;
        for (int i = 0; i < 7; i++)
            drivers[i].lowSource = node;
    }

    /**
     * Points the thresholds and the high output level at dial.node, which may be set after
     * construction or clone.
     */
    public void applyDial() {
        enableLatch.outNode = dial.node;
        blankLatch.outNode = dial.node;
        blankDriver.highSource = dial.node;
        for (int i = 0; i < 4; i++)
            addressLatches[i].outNode = dial.node;
        for (int i = 0; i < 7; i++)
            drivers[i].highSource = dial.node;
    }

    @Override
    public boolean isConnected(int pin, int partner) {
        return partnerPins[pin] == partner;
    }

    @Override
    public int[] getPinMap(int pin) {
        if (pin == 0)
            return null;
        return partnerPins[pin] == 0 ? NO_PINS : new int[]{partnerPins[pin]};
    }

    @Override
    public double getMatrixValue(int pin, int partner) {
        if (pin == 4)
            return blankLevel;
        if (pin == 8)
            return -blankLevel;
        for (int i = 0; i < 7; i++) {
            if (segmentPins[i] == pin)
                return levels[i];
        }
        return -levels[pin - 16];
    }

    @Override
    public double evaluate() {
        applyDial();
        boolean transparent = !enableLatch.update(getPinEnergy(3, 8));
        boolean rippleBlank = !blankLatch.update(getPinEnergy(5, 8));
        int code = 0;
        for (int i = 0; i < 4; i++)
            code |= (addressLatches[i].update(getPinEnergy(addressPins[i], 8)) ? 1 : 0) << i;
        if (transparent)
            latched = code;
        boolean blank = rippleBlank && latched == 0;
        int segments = blank ? 0 : font[latched];
        double maxDelta = 0;
        for (int i = 0; i < 7; i++) {
            double level = drivers[i].selectSource((segments & (1 << i)) != 0);
            maxDelta = Math.max(maxDelta, Math.abs(level - levels[i]));
            levels[i] = level;
        }
        double rbo = blankDriver.selectSource(!blank);
        maxDelta = Math.max(maxDelta, Math.abs(rbo - blankLevel));
        blankLevel = rbo;
        return maxDelta;
    }

    @Override
    public void setRange(double t0, double dt) {
        // Random power-up contents of the latch.
        applyDial();
        latched = (int) (Math.random() * 16.0D);
        for (int i = 0; i < 7; i++)
            levels[i] = (font[latched] & (1 << i)) != 0 ? drivers[i].pickRandomLevelAlt() : drivers[i].pickRandomLevel();
        blankLevel = blankDriver.pickRandomLevelAlt();
    }

    @Override
    public Object clone() {
        // Fresh latches, drivers and dial carry no nodes until setGrid runs and dial.node is set.
        BitmaskRule copy = (BitmaskRule) super.clone();
        copy.dial = new Dial();
        copy.levels = new double[7];
        copy.enableLatch = new HalfDelayModel();
        copy.blankLatch = new HalfDelayModel();
        copy.blankDriver = new RandomLevelGenerator();
        copy.addressLatches = new HalfDelayModel[4];
        copy.drivers = new RandomLevelGenerator[7];
        for (int i = 0; i < 4; i++)
            copy.addressLatches[i] = new HalfDelayModel();
        for (int i = 0; i < 7; i++)
            copy.drivers[i] = new RandomLevelGenerator();
        return copy;
    }

    @Override
    public int[] getPinIndexes() {
        return pinIds;
    }

    @Override
    public String getType() {
        return "U";
    }
}
