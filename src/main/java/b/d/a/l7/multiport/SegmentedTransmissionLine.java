/*
 * Builds a composite element from segmentCount poles. Pins 1 and 2 reach the coil branch and the
 * two current switches. Each pole adds three pins joined by a pair of voltage-controlled switches,
 * segmentsA and segmentsB. Their other pins sit on ground and on a net fed from a 5-volt source
 * through a 1e6 resistor, a net the coil switches also join. loadParameters rebuilds the switches
 * when the pole count changes, then lets the base class push the model's values onto them, and pin
 * values are read back from whichever child owns the pin.
 */
package b.d.a.l7.multiport;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.ValueElementBase;
import app.automaton.VoltageSource;
import app.circuit.element2.Resistor;
import app.circuit.element2.RlcBranch;
import app.circuit.switches.SwitchElement;
import app.circuit.switches.VoltageControlledSwitch;
import app.matrix.Complex;
import app.util.PaintUtil;
import circuit.element.RelayModel;

import java.util.ArrayList;
import java.util.Arrays;

public class SegmentedTransmissionLine extends AbstractTransmissionLine implements Component {
   public SwitchElement[] segmentsA, segmentsB;
   public int[] nodeIndex = new int[0];
   public int segmentCount;

   @Override
   public double getSignedValue(int n) {
      // Pins past nodeIndex read 0. After subtracting 3, pin 3n+3 gives the sum of both switches'
      // pin 2 values for pole n, pin 3n+4 gives segmentsA[n] pin 1, and pin 3n+5 gives
      // segmentsB[n] pin 1. For example, pin 7 becomes 4, which hits case 4 for pole 1.
      if (n > nodeIndex.length)
         return 0;
      if (n == 1)
         return lossyElement.getSignedValue(1);
      if (n == 2)
         return lossyElement.getSignedValue(2);
      n -= 3;
      switch (n % 3 + 3) {
         case 3:
            return segmentsA[n / 3].getSignedValue(2) + segmentsB[n / 3].getSignedValue(2);
         case 4:
            return segmentsA[n / 3].getSignedValue(1);
      }
      return segmentsB[n / 3].getSignedValue(1);
   }
   @Override
   public Complex getComplexValueAt(int n) {
      if (n > nodeIndex.length)
         return Complex.ZERO;
      if (n == 1)
         return lossyElement.getComplexValueAt(1);
      if (n == 2)
         return lossyElement.getComplexValueAt(2);
      n -= 3;
      switch (n % 3 + 3) {
         case 3:
            return segmentsA[n / 3].getComplexValueAt(2).add(segmentsB[n / 3].getComplexValueAt(2));
         case 4:
            return segmentsA[n / 3].getComplexValueAt(1);
      }
      return segmentsB[n / 3].getComplexValueAt(1);
   }

   @Override
   public boolean isTerminated() {
      return forwardSegment.getRatio() >= 0.5 || reflectedSegment.getRatio() >= 0.5;
   }

   @Override
   public void setForwardTerm(double rt) {
      // Only the segment switches receive the off resistance here; the two coil switches keep
      // theirs.
      for (int n = 0; n < segmentCount; n++) {
         segmentsA[n].offResistance = rt;
         segmentsA[n].updateResistance();
         segmentsB[n].offResistance = rt;
         segmentsB[n].updateResistance();
      }
   }

   @Override
   public void setReflectedTerm(double rt) {
      for (int n = 0; n < segmentCount; n++) {
         segmentsA[n].onResistance = rt;
         segmentsA[n].updateResistance();
         segmentsB[n].onResistance = rt;
         segmentsB[n].updateResistance();
      }
   }
   public final void buildSegments() {
      segmentsA = new SwitchElement[segmentCount];
      segmentsB = new SwitchElement[segmentCount];
      for (int n = 0; n < segmentCount; n++) {
         segmentsA[n] = new VoltageControlledSwitch();
         segmentsB[n] = new VoltageControlledSwitch();
         // The two switches of a pole use opposite thresholds, −2.5 and 2.5, and only segmentsB is
         // set to start on.
         segmentsA[n].threshold = -2.5;
         segmentsB[n].threshold = 2.5;
         segmentsB[n].initiallyOn = true;
      }
      Resistor resistor = new Resistor(PaintUtil.formatValue(1e6));
      ValueElementBase voltageSource = new VoltageSource(false);
      voltageSource.level = 5;
      Node node = new Node("0"); // the low node is ground.
      ArrayList<CircuitElement> c = new ArrayList<>();
      // The fixed children come first, followed by each pole's A and B switch in pole order.
      c.addAll(Arrays.asList(new Element2[] {this, lossyElement, resistor, voltageSource, forwardSegment, reflectedSegment, node}));
      for (int n = 0; n < segmentCount; n++) {
         c.add(segmentsA[n]);
         c.add(segmentsB[n]);
      }
      children = c.toArray(new CircuitElement[0]);
      
      ArrayList<PartPin[]> l = new ArrayList<>();
      l.add(new PartPin[] {new PartPin(this, 1), new PartPin(lossyElement, 1)});
      l.add(new PartPin[] {new PartPin(this, 2), new PartPin(reflectedSegment, 3)});
      l.add(new PartPin[] {new PartPin(forwardSegment, 3), new PartPin(lossyElement, 2)});
      l.add(new PartPin[] {new PartPin(forwardSegment, 4), new PartPin(reflectedSegment, 4)});
      l.add(new PartPin[] {new PartPin(resistor, 1), new PartPin(voltageSource, 1)});
      {
         ArrayList<PartPin>d = new ArrayList<>();
         d.addAll(Arrays.asList(new PartPin[] {new PartPin(node, 1), new PartPin(voltageSource, 2), new PartPin(forwardSegment, 2), new PartPin(reflectedSegment, 2)}));
         for (int n = 0; n < segmentCount; n++) {
            d.add(new PartPin(segmentsB[n], 4));
            d.add(new PartPin(segmentsA[n], 3));
         }
         l.add(d.toArray(new PartPin[0]));
      }
      {
         // This is the resistor-fed net: pin 1 of both coil switches and the opposite pins, 3 of
         // segmentsB and 4 of segmentsA, so A and B are wired across the two nets in reverse
         // order.
         ArrayList<PartPin>d = new ArrayList<>();
         d.addAll(Arrays.asList(new PartPin[] {new PartPin(resistor, 2), new PartPin(forwardSegment, 1), new PartPin(reflectedSegment, 1)}));
         for (int n = 0; n < segmentCount; n++) {
            d.add(new PartPin(segmentsB[n], 3));
            d.add(new PartPin(segmentsA[n], 4));
         }
         l.add(d.toArray(new PartPin[0]));
      }
      for (int n = 0; n < segmentCount; n++) {
         // For each pole n, pin 3n+4 goes to segmentsA pin 1, pin 3n+5 to segmentsB pin 1, and pin
         // 3n+3 to pin 2 of both; pole 0 uses pins 3, 4 and 5.
         l.add(new PartPin[] {new PartPin(this, 3 * n + 4), new PartPin(segmentsA[n], 1)});
         l.add(new PartPin[] {new PartPin(this, 3 * n + 5), new PartPin(segmentsB[n], 1)});
         l.add(new PartPin[] {new PartPin(this, 3 * n + 3), new PartPin(segmentsA[n], 2), new PartPin(segmentsB[n], 2)});
      }
      loops = l.toArray(new PartPin[0][]);
      // New switches get a default on resistance here, which loadParameters then replaces with the
      // model's ron.
      setReflectedTerm(1e-6);
   }
   // node indexes are 1-based
   public final void resizeNodes(int n) {
      // Reallocates only when the size changes, so repeated calls with the same count keep the
      // existing array.
      if (nodeIndex.length != n) {
         nodeIndex = new int[n];
         for (int i = 0; i < n; i++)
            nodeIndex[i] = i + 1;
      }
   }
   @Override
   public void loadParameters() {
      RelayModel relay = (RelayModel)node;
      // Segments are rebuilt only when the pole count changes, with 2 + 3 pins per pole (4 poles
      // give 14 pins). This must come before super.loadParameters, so the terms set there reach
      // the new switches.
      if (segmentCount != relay.polesValue) {
         resizeNodes(2 + 3 * relay.polesValue);
         segmentCount = relay.polesValue;
         buildSegments();
      }
      super.loadParameters();
   }
   @Override
   public Object clone() {
      SegmentedTransmissionLine result = (SegmentedTransmissionLine)super.clone();
      // New segment arrays are filled by matching each original child's position in children, so
      // the copy's fields point at the copy's own children.
      result.segmentsA = new SwitchElement[segmentCount];
      result.segmentsB = new SwitchElement[segmentCount];
      for (int i = 0; i < children.length; i++) {
         if (children[i] == forwardSegment) result.forwardSegment = (SwitchElement)result.children[i];
         if (children[i] == reflectedSegment) result.reflectedSegment = (SwitchElement)result.children[i];
         for (int n = 0; n < segmentCount; n++) {
            if (children[i] == segmentsA[n]) result.segmentsA[n] = (SwitchElement)result.children[i];
            if (children[i] == segmentsB[n]) result.segmentsB[n] = (SwitchElement)result.children[i];
         }
         if (children[i] == lossyElement) result.lossyElement = (RlcBranch)result.children[i];
      }
      return result;
   }

   public SegmentedTransmissionLine() {
      // Starts with one pole and its five pins; loadParameters rebuilds them if the model's pole
      // count differs.
      resizeNodes(5);
      segmentCount =1;
      buildSegments();
   }
   @Override
   public int[] getPinIndexes() {return nodeIndex;}
}
