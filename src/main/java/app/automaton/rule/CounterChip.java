/*
 * Models a 20-pin element that adds two latched 4-bit inputs and a clock bit, then drives the
 * 5-bit sum out as voltages. evaluate reads pin energies through HalfDelayModel latches and turns
 * each sum bit into a level with a RandomLevelGenerator. It stores the levels in nodeVoltages and
 * output and returns the largest change. getMatrixValue then serves those stored levels to the
 * pins that isConnected pairs. clone creates fresh latches and generators and does not set their
 * nodes, so an owner calls setNodeA and setNodeB on the copy, as CounterCircuitA.clone does.
 */
package app.automaton.rule;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.cell.HalfDelayModel;
import app.automaton.cell.RandomLevelGenerator;

public class CounterChip extends Element2 implements Evaluable {
    /**
     * Partner pin for each pin, indexed by pin number. The driven pairs are 1–18, 4–17, 8–9, 10–20
     * and 13–19, and every other pin maps to 0. isConnected compares against this table.
     */
    public static final int[] pinStageMap = new int[]{
            0, 18, 0, 0, 17, 0,
            0, 0, 9, 8, 20, 0,
            0, 19, 0, 0, 0, 4,
            1, 13, 10,
    };
    /**
     * Maps a pin to the nodeVoltages slot it reports, with -1 for pins that carry no node voltage.
     * Pairs 4/17, 1/18, 13/19 and 10/20 share slots 0 to 3; the first pin of each pair reads the
     * value and the second reads its negation.
     */
    public static int[] outputIndex = new int[] {
            -1, 1, -1, -1, 0, -1, -1, -1, -1,
            -1, 3, -1, -1, 2, -1, -1, -1,
            0, 1, 2, 3,
    };

    /**
     * Pin read for bit i of the first addend: bit 0 from pin 5, bit 1 from pin 3, bit 2 from pin
     * 14, bit 3 from pin 12.
     */
    public static final int[] latchPinsA = new int[] {
            5, 3, 14, 12
    };
    /**
     * Pins for the second addend in the same bit order: 6, 2, 15, 11.
     */
    public static final int[] latchPinsB = new int[] {
        6, 2, 15, 11
    };

    /**
     * One-element partner lists that pinTable hands out through getPinMap, one for each driven
     * pin.
     */
    public static final int[] pin17Ids = { 17 };
    public static final int[] pin4Ids = { 4 };
    public static final int[] pin18Ids = { 18 };
    public static final int[] pin1Ids = { 1 };
    public static final int[] pin19Ids = { 19 };
    public static final int[] pin13Ids = { 13 };
    public static final int[] pin20Ids = { 20 };
    public static final int[] pin10Ids = { 10 };
    public static final int[] pin8Ids = { 8 };
    public static final int[] pin9Ids = { 9 };

    /**
     * Indexed by pin: a driven pin lists only its partner, and the rest use NO_PINS. Slot 0
     * is null.
     */
    public static final int[][] pinTable = new int[][] {
            null,
            pin18Ids, NO_PINS, NO_PINS, pin17Ids, NO_PINS,
            NO_PINS, NO_PINS, pin9Ids, pin8Ids, pin20Ids,
            NO_PINS, NO_PINS, pin19Ids, NO_PINS,
            NO_PINS, NO_PINS, pin4Ids, pin1Ids,
            pin13Ids, pin10Ids,
    };

    public static int[] allPinIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
    };

    /**
     * Last-driven levels of sum bits 0 to 3, with slot i holding bit i. They are kept between
     * evaluate calls so each step can measure its change.
     */
    public double[] nodeVoltages;
    /**
     * Latch on the clock input, pin 7 measured against pin 8; its state supplies the carry-in bit.
     */
    public HalfDelayModel clockLatch;
    public HalfDelayModel[] latchesA;
    public HalfDelayModel[] latchesB;
    /**
     * dacs[i] turns sum bit i into the level for nodeVoltages[i]; outputDac does the same for bit
     * 4 and output.
     */
    public RandomLevelGenerator[] dacs;
    public RandomLevelGenerator outputDac;
    /**
     * Level of sum bit 4, reported on pin 9 and negated on pin 8.
     */
    public double output;

    /**
     * Makes node the out node of all nine latches and the high source of all five generators.
     */
    public void setNodeA(Node node) {
        outputDac.highSource = node;
        clockLatch.outNode = node;
        for (int i = 0; i < 4; i++) {
            latchesA[i].outNode = node;
            latchesB[i].outNode = node;
            dacs[i].highSource = node;
        }
    }

    /**
     * Makes node the in node of every latch and the low source of every generator, the counterpart
     * of setNodeA.
     */
    public void setNodeB(Node node) {
        outputDac.lowSource = node;
        clockLatch.inNode = node;
        for (int i = 0; i < 4; i++) {
            latchesA[i].inNode = node;
            latchesB[i].inNode = node;
            dacs[i].lowSource = node;
        }
    }

    public CounterChip() {
        nodeVoltages = new double[4];
        clockLatch = new HalfDelayModel();
        latchesA = new HalfDelayModel[4];
        latchesB = new HalfDelayModel[4];
        dacs = new RandomLevelGenerator[4];
        for (int i = 0; i < 4; i++) {
            latchesA[i] = new HalfDelayModel();
            latchesB[i] = new HalfDelayModel();
            dacs[i] = new RandomLevelGenerator();
        }
        outputDac = new RandomLevelGenerator();
    }

    @Override
    public double getMatrixValue(int pin1, int pin2) {
        final int[] outputIndex = CounterChip.outputIndex;
        if (pin1 == 9) {
            return output;
        } else if (pin1 == 8) {
            return -output;
        } else if (pin1 <= 16) {
            return nodeVoltages[outputIndex[pin1]];
        } else {
            return -nodeVoltages[outputIndex[pin1]];
        }
    }

    @Override
    public double getResistance(int pin1, int pin2) {
        return 0;
    }

    @Override
    public boolean isConnected(int pin1, int pin2) {
        return CounterChip.pinStageMap[pin1] == pin2;
    }

    @Override
    public double evaluate() {
        // Each latch is updated once per call, clock first, and every input energy is measured
        // against pin 8.
        boolean clock = clockLatch.update(getPinEnergy(7, 8));
        int bitsA = 0;
        int bitsB = 0;
        int constant = clock ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            boolean stateA = latchesA[i].update(getPinEnergy(latchPinsA[i], 8));
            boolean stateB = latchesB[i].update(getPinEnergy(latchPinsB[i], 8));
            bitsA |= (stateA ? 1 : 0) << i;
            bitsB |= (stateB ? 1 : 0) << i;
        }
        // The two 4-bit inputs plus the clock bit form the code; bit 4 is the carry output.
        int code = bitsA + bitsB + constant;
        // Largest absolute level change over the five outputs; evaluate returns it, and it stays 0
        // when no output moved.
        double maxDelta = 0;
        int mask = 1;
        // Example: bitsA 5 plus bitsB 12 plus the clock bit gives code 18, binary 10010. Bits 0 to
        // 3 then drive 0, 1, 0, 0, and bit 4 drives the output high. The largest sum, 15 + 15 + 1
        // = 31, still fits in five bits.
        for (int i = 0; i < 4; i++) {
            boolean state = (code & mask) != 0;
            double voltage = dacs[i].selectSource(state);
            double delta = Math.abs(voltage - nodeVoltages[i]);
            if (delta > maxDelta) {
                maxDelta = delta;
            }
            nodeVoltages[i] = voltage;
            mask <<= 1;
        }
        // After four shifts mask is 16, so this selects bit 4, the carry.
        boolean state = (code & mask) != 0;
        double newOutput = outputDac.selectSource(state);
        double outputDelta = Math.abs(output - newOutput);
        maxDelta = outputDelta > maxDelta ? outputDelta : maxDelta;
        output = newOutput;
        return maxDelta;
    }

    @Override
    public Object clone() {
        CounterChip chip = (CounterChip) super.clone();
        chip.nodeVoltages = nodeVoltages.clone();
        chip.outputDac = new RandomLevelGenerator();
        chip.clockLatch = new HalfDelayModel();
        chip.latchesA = new HalfDelayModel[4];
        chip.latchesB = new HalfDelayModel[4];
        chip.dacs = new RandomLevelGenerator[4];
        for (int i = 0; i < 4; i++) {
            chip.latchesA[i] = new HalfDelayModel();
            chip.latchesB[i] = new HalfDelayModel();
            chip.dacs[i] = new RandomLevelGenerator();
        }
        return chip;
    }

    @Override
    public int[] getPinIndexes() {
        return allPinIds;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public void setRange(double min, double max) {
        for (int i = 0; i < 4; i++) {
            nodeVoltages[i] = dacs[i].pickRandomLevel();
        }
        output = outputDac.pickRandomLevel();
    }

    @Override
    public int[] getPinMap(int pin) {
        return pinTable[pin];
    }
}
