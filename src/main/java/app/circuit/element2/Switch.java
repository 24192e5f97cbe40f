/*
 * Models a single-pole double-throw switch: pin 1 joins pin 2 when closed and pin 3 when open, and
 * no other pin pair is connected.
 */
package app.circuit.element2;

import app.automaton.Element2;

public class Switch extends Element2 {
    public static final int[]    neighborsOfOne   = {2,3};
    public static final int[]    neighborsOfTwo   = {1};
    public static final int[]    neighborsOfThree = {1};
    /**
     * Indexed by pin number, so entry 0 is null; getPinMap returns these shared arrays directly.
     */
    public static final int[][]  neighborTable    = {null, neighborsOfOne, neighborsOfTwo, neighborsOfThree};
    
    public boolean closed;

    @Override
    public boolean isConnected(int i, int j) {
        if (i == 1 && j == 2 || i == 2 && j == 1) {
            return closed;
        }
        if (i == 1 && j == 3 || i == 3 && j == 1) {
            return !closed;
        }
        return false;
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_3;
    }

    @Override
    public String getType() {
        return "S";
    }
    
    @Override
    public int[] getPinMap(int i) {
    	return neighborTable[i];
    }
}
