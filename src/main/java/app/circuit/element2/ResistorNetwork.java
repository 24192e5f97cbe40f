/*
 * Models a bank of switch sections of three pins each, with resistor values chosen by hasLimit:
 * pin 3s+1 is shared and connects to pins 3s+2 and 3s+3 through one resistor each. loadParameters
 * sizes the pin list and the 1-based adjacency table from the switch's throw count. getResistance,
 * getSignedValue and getComplexValueAt use a pin's position within its section to pick the branch,
 * and getSourceName and getFileName write one RNO and one RNC line per section with matching
 * values.
 */
package app.circuit.element2;

import app.automaton.Component;
import app.matrix.Complex;
import circuit.element.SwitchElement;

import app.util.PaintUtil;

public class ResistorNetwork extends AbstractSimulatedResistor implements Component {
    public int sectionCount;
    public int[][] adjacency;
    public int[] nodeIndices = new int[0];

    @Override
    public double getResistance(int i, int j) {
        // Pins count from 1, so the third pin of a section has i % 3 == 0; with hasLimit true,
        // pins 1 and 2 give tolerance and pins 1 and 3 give resistance, and the reverse when it is
        // false.
        int iMod = i % 3;
        if (iMod == 1 && j % 3 == 2 || iMod == 2 && j % 3 == 1) {
            return hasLimit ? tolerance : resistance;
        } else if (iMod == 1 && j % 3 == 0 || iMod == 0 && j % 3 == 1) {
            return !hasLimit ? tolerance : resistance;
        } else {
            // Any other pair, including pins of different sections, gets resistance.
            return resistance;
        }
    }

    @Override
    public void loadParameters() {
        super.loadParameters();
        sectionCount = ((SwitchElement) node).throwCount;
        int nodeCount = sectionCount * 3;
        nodeIndices = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodeIndices[i] = i + 1;
        }
        // Each section's first pin is linked to its second and third pins.
        adjacency = new int[(sectionCount * 3) + 1][];
        for (int section = 0; section < sectionCount; section++) {
            adjacency[(section * 3) + 1] = new int[]{(section * 3) + 2, (section * 3) + 3};
            adjacency[(section * 3) + 2] = new int[]{(section * 3) + 1};
            adjacency[(section * 3) + 3] = new int[]{(section * 3) + 1};
        }
    }

    @Override
    public String getFileName() {
        String result = "";
        int section = 0;
        while (section < sectionCount) {
            // RNO uses the same value as the first-to-second branch in getResistance and RNC the
            // first-to-third; two sections give four lines, joined by newlines with none after the
            // last.
            result = PaintUtil.newBuilder(result).append(spiceName("RNO")).append(".").append(section + 1).append(" resistance ").append(hasLimit ? tolerance : resistance).append("\n").append(spiceName("RNC")).append(".").append(section + 1).append(" resistance ").append(hasLimit ? resistance : tolerance).toString();
            if (section != sectionCount - 1) {
                result = PaintUtil.concat(result, "\n");
            }
            section++;
        }
        return result;
    }

    @Override
    public String getSourceName() {
        String result = "";
        int section = 0;
        while (section < sectionCount) {
            result = PaintUtil.newBuilder(result).append(spiceName("RNO")).append(".").append(section + 1).append(" ").append(getPinSignal((section * 3) + 1).node.netName).append(" ").append(getPinSignal((section * 3) + 2).node.netName).append(" ").append(hasLimit ? tolerance : resistance).append("\n").append(spiceName("RNC")).append(".").append(section + 1).append(" ").append(getPinSignal((section * 3) + 1).node.netName).append(" ").append(getPinSignal((section * 3) + 3).node.netName).append(" ").append(hasLimit ? resistance : tolerance).toString();
            if (section != sectionCount - 1) {
                result = PaintUtil.concat(result, "\n");
            }
            section++;
        }
        return result;
    }

    @Override
    public double getSignedValue(int i) {
        // Maps a pin to its place in its section: pin 4 gives 1, pin 5 gives 2, pin 6 gives 3.
        int iMod = ((i - 1) % 3) + 1;
        if (iMod == 1) {
            // The shared pin's value sums both branches, each getPinEnergy over that branch's
            // resistance; the other pins see only their one branch.
            return (getPinEnergy(i, i + 1) / getResistance(i, i + 1)) + (getPinEnergy(i, i + 2) / getResistance(i, i + 2));
        } else if (iMod == 2) {
            return getPinEnergy(i, i - 1) / getResistance(i, i - 1);
        } else {
            return getPinEnergy(i, i - 2) / getResistance(i, i - 2);
        }
    }

    @Override
    public boolean isConnected(int i, int j) {
        return true;
    }

    @Override
    public Complex getComplexValueAt(int i) {
        int iMod = ((i - 1) % 3) + 1;
        if (iMod == 1) {
            // Admittance as 1/R per branch, summed for the shared pin in the same way as
            // getSignedValue.
            return ((Complex.ONE.divideByReal(getResistance(i, i + 1))).add(Complex.ONE.divideByReal(getResistance(i, i + 2))));
        } else if (iMod == 2) {
            return (Complex.ONE.divideByReal(getResistance(i, i - 1)));
        } else {
            return (Complex.ONE.divideByReal(getResistance(i, i - 2)));
        }
    }

    @Override
    public int[] getPinIndexes() {
        return nodeIndices;
    }

    @Override
    public int[] getPinMap(int nodeIndex) {
        return adjacency[nodeIndex];
    }
}
