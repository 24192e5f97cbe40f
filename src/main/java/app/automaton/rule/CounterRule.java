package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.cell.HalfDelayModel;
import app.automaton.cell.RandomLevelGenerator;

/**
 * 74HC161 core: a synchronous 4-bit binary counter. Pin 1 (active low) clears it at once; on a
 * rising edge at pin 2 it loads D0 to D3 (pins 3 to 6) while pin 9 is low, or counts up while both
 * enables (pins 7 and 10) are high. Q0 to Q3 (pins 14, 13, 12, 11) and the terminal count (pin 15,
 * CET and a count of 15) are driven against partner pins 17, 18, 19, 20 and 8. Inputs are read
 * against pin 8.
 */
public class CounterRule extends Element2 implements Evaluable {
    /**
     * Indexed by pin 0 to 20: each driven pin names its partner, 0 means the pin drives nothing.
     */
    public static final int[] partnerPins = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0,
            20, 19, 18, 17, 8, 0, 14, 13, 12, 11,
    };
    /** Output pins of Q0 to Q3. */
    public static final int[] outputPins = new int[]{14, 13, 12, 11};
    /** Data pins of D0 to D3. */
    public static final int[] dataPins = new int[]{3, 4, 5, 6};

    public static final int[] pinIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
    };

    public int count;
    public boolean lastClock;
    public double[] levels = new double[4];
    public double carryLevel;
    public HalfDelayModel clearLatch = new HalfDelayModel();
    public HalfDelayModel clockLatch = new HalfDelayModel();
    public HalfDelayModel loadLatch = new HalfDelayModel();
    public HalfDelayModel enablePLatch = new HalfDelayModel();
    public HalfDelayModel enableTLatch = new HalfDelayModel();
    public HalfDelayModel[] dataLatches = new HalfDelayModel[4];
    public RandomLevelGenerator[] drivers = new RandomLevelGenerator[4];
    public RandomLevelGenerator carryDriver = new RandomLevelGenerator();

    public CounterRule() {
        for (int i = 0; i < 4; i++) {
            dataLatches[i] = new HalfDelayModel();
            drivers[i] = new RandomLevelGenerator();
        }
    }

    /**
     * Sets the VCC node of the input thresholds and the high output level.
     */
    public void setPrimaryGrid(Node node) {
        clearLatch.outNode = node;
        clockLatch.outNode = node;
        loadLatch.outNode = node;
        enablePLatch.outNode = node;
        enableTLatch.outNode = node;
        carryDriver.highSource = node;
        for (int i = 0; i < 4; i++) {
            dataLatches[i].outNode = node;
            drivers[i].highSource = node;
        }
    }

    /**
     * Sets the ground node of the input thresholds and the low output level.
     */
    public void setSecondaryGrid(Node node) {
        clearLatch.inNode = node;
        clockLatch.inNode = node;
        loadLatch.inNode = node;
        enablePLatch.inNode = node;
        enableTLatch.inNode = node;
        carryDriver.lowSource = node;
        for (int i = 0; i < 4; i++) {
            dataLatches[i].inNode = node;
            drivers[i].lowSource = node;
        }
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
        // An output pin reads its level and its partner the negation.
        switch (pin) {
            case 15:
                return carryLevel;
            case 8:
                return -carryLevel;
            case 11: case 12: case 13: case 14:
                return levels[14 - pin];
            default:
                return -levels[pin - 17];
        }
    }

    @Override
    public double evaluate() {
        boolean clear = !clearLatch.update(getPinEnergy(1, 8));
        boolean clock = clockLatch.update(getPinEnergy(2, 8));
        boolean load = !loadLatch.update(getPinEnergy(9, 8));
        boolean enableP = enablePLatch.update(getPinEnergy(7, 8));
        boolean enableT = enableTLatch.update(getPinEnergy(10, 8));
        int data = 0;
        for (int i = 0; i < 4; i++)
            data |= (dataLatches[i].update(getPinEnergy(dataPins[i], 8)) ? 1 : 0) << i;
        if (clear)
            count = 0;
        else if (clock && !lastClock) {
            if (load)
                count = data;
            else if (enableP && enableT)
                count = (count + 1) & 15;
        }
        lastClock = clock;
        double maxDelta = 0;
        for (int i = 0; i < 4; i++) {
            double level = drivers[i].selectSource((count & (1 << i)) != 0);
            maxDelta = Math.max(maxDelta, Math.abs(level - levels[i]));
            levels[i] = level;
        }
        double carry = carryDriver.selectSource(enableT && count == 15);
        maxDelta = Math.max(maxDelta, Math.abs(carry - carryLevel));
        carryLevel = carry;
        return maxDelta;
    }

    @Override
    public void setRange(double t0, double dt) {
        // Random power-up count; the clock is primed so a pin already high is no rising edge.
        count = (int) (Math.random() * 16.0D);
        for (int i = 0; i < 4; i++)
            levels[i] = (count & (1 << i)) != 0 ? drivers[i].pickRandomLevelAlt() : drivers[i].pickRandomLevel();
        carryLevel = carryDriver.pickRandomLevel();
        lastClock = clockLatch.update(getPinEnergy(2, 8));
    }

    @Override
    public Object clone() {
        // Fresh latches and drivers carry no nodes until setPrimaryGrid and setSecondaryGrid run.
        CounterRule copy = (CounterRule) super.clone();
        copy.levels = new double[4];
        copy.clearLatch = new HalfDelayModel();
        copy.clockLatch = new HalfDelayModel();
        copy.loadLatch = new HalfDelayModel();
        copy.enablePLatch = new HalfDelayModel();
        copy.enableTLatch = new HalfDelayModel();
        copy.carryDriver = new RandomLevelGenerator();
        copy.dataLatches = new HalfDelayModel[4];
        copy.drivers = new RandomLevelGenerator[4];
        for (int i = 0; i < 4; i++) {
            copy.dataLatches[i] = new HalfDelayModel();
            copy.drivers[i] = new RandomLevelGenerator();
        }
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
