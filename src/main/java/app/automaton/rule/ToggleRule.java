package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;

/**
 * LM555 core. Pins: 1 ground, 2 trigger, 3 output, 4 reset, 5 control, 6 threshold, 7 discharge,
 * 8 VCC, and 9, the output's partner, tied to pin 1 by the wrapper. The flip-flop is cleared while
 * reset is below 0.7 V; else it is set while trigger is below half the control voltage, and
 * cleared while threshold is above the control voltage. The output (pin 3 against pin 9) is VCC
 * when set and 0 when cleared; while cleared the discharge pin is shorted to ground through
 * DISCHARGE_RESISTANCE. All voltages are taken against pin 1.
 */
public class ToggleRule extends Element2 implements Evaluable {
    public static final double RESET_THRESHOLD = 0.7;
    public static final double DISCHARGE_RESISTANCE = 10;
    public static final double OPEN_RESISTANCE = 1e12;

    public static final int[] pin1Ids = {1};
    public static final int[] pin3Ids = {3};
    public static final int[] pin7Ids = {7};
    public static final int[] pin9Ids = {9};
    /**
     * Indexed by pin: the output and its partner, and the discharge branch. Slot 0 is null.
     */
    public static final int[][] pinTable = new int[][]{
            null, pin7Ids, NO_PINS, pin9Ids, NO_PINS, NO_PINS, NO_PINS, pin1Ids, NO_PINS, pin3Ids,
    };

    public boolean state;
    public double level;

    @Override
    public boolean isConnected(int pin, int partner) {
        return (pin == 3 && partner == 9) || (pin == 9 && partner == 3)
                || (pin == 7 && partner == 1) || (pin == 1 && partner == 7);
    }

    @Override
    public double getResistance(int pin, int partner) {
        if (pin == 7 || pin == 1)
            return state ? OPEN_RESISTANCE : DISCHARGE_RESISTANCE;
        return 0;
    }

    @Override
    public double getMatrixValue(int pin, int partner) {
        if (pin == 3)
            return level;
        if (pin == 9)
            return -level;
        return 0;
    }

    @Override
    public int[] getPinMap(int pin) {
        return pinTable[pin];
    }

    @Override
    public double evaluate() {
        double control = getPinEnergy(5, 1);
        if (getPinEnergy(4, 1) < RESET_THRESHOLD)
            state = false;
        else if (getPinEnergy(2, 1) < control / 2)
            state = true;
        else if (getPinEnergy(6, 1) > control)
            state = false;
        double newLevel = state ? getPinEnergy(8, 1) : 0;
        double delta = Math.abs(newLevel - level);
        level = newLevel;
        return delta;
    }

    @Override
    public void setRange(double t0, double dt) {
        // Random power-up state of the flip-flop.
        state = Math.random() >= 0.5;
        level = state ? getPinEnergy(8, 1) : 0;
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_9;
    }

    @Override
    public String getType() {
        return "U";
    }
}
