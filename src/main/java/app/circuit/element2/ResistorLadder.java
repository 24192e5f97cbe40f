/*
 * Models a bank of rungCount separate resistors, each joining pins 2i+1 and 2i+2, all with one
 * value: tolerance when hasLimit differs from altMode, otherwise resistance. loadParameters reads
 * the rung count and altMode from a SwitchElement model and rebuilds the pins, and both netlist
 * methods emit one R line per rung.
 */
package app.circuit.element2;

import app.automaton.Component;
import app.matrix.Complex;
import circuit.element.SwitchElement;

public class ResistorLadder extends AbstractSimulatedResistor implements Component {
   public int rungCount = 1, nodeIndex[];
   public boolean altMode;
   public int[][] adjacency;

   public ResistorLadder() {
      buildNodes(2);
   }

   @Override
   public double getResistance(int m, int n) { return hasLimit != altMode ? tolerance : resistance; }
   @Override
   public boolean isConnected(int m, int n) { return true; }
   @Override
   public double getSignedValue(int n) {
      // Gives the current in the rung that holds pin n: an even pin pairs with the pin below it
      // and an odd pin with the pin above, so pin 4 uses pin 3 and pin 3 uses pin 4.
      if (n % 2 == 0)
         return (getPinEnergy(n, n - 1) / (hasLimit != altMode ? tolerance : resistance));
      else
         return (getPinEnergy(n, n + 1) / (hasLimit != altMode ? tolerance : resistance));
   }
   @Override
   public Complex getComplexValueAt(int n) {
      if (n % 2 == 0)
         return getComplexVoltage().divideByReal(hasLimit != altMode ? tolerance : resistance);
      else
         return getComplexVoltage().divideByReal(hasLimit != altMode ? tolerance : resistance);
   }
   @Override
   public void loadParameters() {
      super.loadParameters();
      SwitchElement switchElement = (SwitchElement)node;
      rungCount = switchElement.throwCount;
      // rungCount must be set before buildNodes, because the adjacency table is sized and filled
      // from it.
      buildNodes(2 * rungCount);
      altMode = switchElement.defaultSwitched.enabled;
   }

   @Override
   public String getFileName() {
      String result = "";
      for (int i = 0; i < rungCount; i++) {
         result += spiceName("R") + "." + (i+1) + " resistance " + (hasLimit != altMode ? tolerance : resistance);
         if (i != rungCount - 1)
            result += "\n";
      }
      return result;
   }

   @Override
   public String getSourceName() {
      String result = "";
      for (int i = 0; i < rungCount; i++) {
         result += spiceName("R") + "." + (i+1) + " " + getPinSignal(2 * i + 1).node.netName + " " + getPinSignal(2 * i + 2).node.netName + " " + (hasLimit != altMode ? tolerance : resistance);
         if (i != rungCount - 1)
            result += "\n";
      }
      return result;
   }
   // node indexes are 1-based; each rung links pin 2i+1 with pin 2i+2
   public final void buildNodes(int n) {
      nodeIndex = new int[n];
      for (int i = 0; i < n; i++)
         nodeIndex[i] = i + 1;
      // Slot 0 of adjacency stays null, and each pin maps to its single partner, so two rungs give
      // 1↔2 and 3↔4.
      adjacency = new int[2 * rungCount + 1][];
      for (int i = 0; i < rungCount; i++) {
         adjacency[2 * i + 1] = new int[1]; adjacency[2 * i + 2] = new int[1];
         adjacency[2 * i + 1][0] = 2 * i + 2;
         adjacency[2 * i + 2][0] = 2 * i + 1;
      }
   }
   @Override
   public int[] getPinIndexes() {return nodeIndex;}
   @Override
   public int[] getPinMap(int n) {return adjacency[n];}
}
