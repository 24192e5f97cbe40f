/*
 * Wraps a LossyTransmissionLine between four TerminalNodes, so each outer pin reaches the line
 * through its own terminal. That terminal's conductance, or its complex admittance, is reported as
 * the pin's value. The constructor lists the children and the nets that join them. loadParameters
 * hands the LossyLine model to the inner line, and clone re-points the fields at the copy's
 * children.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.CompositeElement;
import app.automaton.PartPin;
import app.automaton.TerminalNode;
import app.matrix.Complex;
import circuit.element.LossyLine;

public class TransmissionLineNetwork extends CompositeElement implements Component
{
   public TerminalNode termA = new TerminalNode(false), termB = new TerminalNode(false), termC = new TerminalNode(false), termD = new TerminalNode(false);
   public LossyTransmissionLine line;

   @Override
   public double getSignedValue(int portNumber) {
      // Pins 1 to 4 map to termA through termD; any other number raises AssertionError.
      switch (portNumber) {
         case 1:
            return termA.conductance;
         case 2:
            return termB.conductance;
         case 3:
            return termC.conductance;
         case 4:
            return termD.conductance;
      }
      throw new AssertionError();
   }
   @Override
   public Complex getComplexValueAt(int portNumber) {
      switch (portNumber) {
         case 1:
            return termA.admittance;
         case 2:
            return termB.admittance;
         case 3:
            return termC.admittance;
         case 4:
            return termD.admittance;
      }
      throw new AssertionError();
   }

   public TransmissionLineNetwork() {
      children = new CircuitElement [] {this, line = new LossyTransmissionLine(), termA, termB, termC, termD};
      // Each row is one net: pin n of this wrapper meets pin 1 of its terminal, and that
      // terminal's pin 2 meets pin n of the line.
      loops = new PartPin[][] {
            {new PartPin(this, 1), new PartPin(termA, 1)},
            {new PartPin(this, 2), new PartPin(termB, 1)},
            {new PartPin(this, 3), new PartPin(termC, 1)},
            {new PartPin(this, 4), new PartPin(termD, 1)},
            {new PartPin(line, 1), new PartPin(termA, 2)},
            {new PartPin(line, 2), new PartPin(termB, 2)},
            {new PartPin(line, 3), new PartPin(termC, 2)},
            {new PartPin(line, 4), new PartPin(termD, 2)},
      };
   }
   @Override
   public void loadParameters() {
      LossyLine lossyLine = (LossyLine)node;
      line.setProperties(lossyLine);
   }
   @Override
   public Object clone() {
      TransmissionLineNetwork result = (TransmissionLineNetwork)super.clone();
      // Fields are matched by position: whatever child sits where the original's line or terminal
      // sits becomes the result's field, so the copy's fields name entries of its own children
      // array.
      for (int i = 0; i < children.length; i++) {
         if (children[i] == line) result.line = (LossyTransmissionLine)result.children[i];
         if (children[i] == termA) result.termA = (TerminalNode)result.children[i];
         if (children[i] == termB) result.termB = (TerminalNode)result.children[i];
         if (children[i] == termC) result.termC = (TerminalNode)result.children[i];
         if (children[i] == termD) result.termD = (TerminalNode)result.children[i];
      }
      return result;
   }
   @Override
   public int[] getPinIndexes() { return line.getPinIndexes(); }
   @Override
   public String getType() { return line.getType(); }
}
