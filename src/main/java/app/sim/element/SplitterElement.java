/*
 * Composite element that turns the service's three accelerometer axes into three voltage outputs.
 * The element and its three SensorVoltageSource children are wired as one group, with pins 1 to 3
 * feeding the outputs and pin 4 as their shared return. onEvent and setRange copy the current axis
 * readings, scaled by the loaded sensitivity, into the outputs' levels.
 */
package app.sim.element;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.PartPin;
import app.automaton.SensorVoltageSource;
import app.automaton.ValueElementBase;
import circuit.element.SensorElement;

import com.taldavan.circuitsafari.SimulatorService;

public class SplitterElement extends CompositeElement implements EventElement {
   public double scale;
   public SensorVoltageSource outputA = new SensorVoltageSource();
   public SensorVoltageSource outputB = new SensorVoltageSource();
   public SensorVoltageSource outputC = new SensorVoltageSource();

   public SplitterElement() {
      // Index 0 is the element itself; clone relies on the three outputs keeping their positions
      // in this array.
      this.children = new CircuitElement[]{this, this.outputA, this.outputB, this.outputC};
      // Pins 1 to 3 each join pin 1 of one output, and pin 4 is tied to pin 2 of all three.
      this.loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(this.outputA, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(this.outputB, 1)}, new PartPin[]{new PartPin(this, 3), new PartPin(this.outputC, 1)}, new PartPin[]{new PartPin(this, 4), new PartPin(this.outputA, 2), new PartPin(this.outputB, 2), new PartPin(this.outputC, 2)}};
   }

   @Override
   public void loadParameters() {
      this.scale = ((SensorElement)this.node).sensitivityValue.numericValue;
   }

   @Override
   public int[] getPinIndexes() {
      return Element2.PINS_4;
   }

   @Override
   public Object clone() {
      SplitterElement copy = (SplitterElement)super.clone();

      // Finds each output by identity in the original's children and takes the entry at the same
      // index in the copy, so the copy's fields follow whatever copy.children holds.
      for(int i = 0; i < this.children.length; ++i) {
         if (this.children[i] == this.outputA) {
            copy.outputA = (SensorVoltageSource)copy.children[i];
         }

         if (this.children[i] == this.outputB) {
            copy.outputB = (SensorVoltageSource)copy.children[i];
         }

         if (this.children[i] == this.outputC) {
            copy.outputC = (SensorVoltageSource)copy.children[i];
         }
      }

      return copy;
   }

   @Override
   public void onEvent() {
      ValueElementBase first = this.outputA;
      SimulatorService service = SimulatorService.instance;
      // Each axis reading is divided by 10 and then scaled. Example: accelX 9.8 with scale 2 gives
      // a level of 1.96.
      first.level = service.accelX / 10.0F * this.scale;
      outputB.level = service.accelY / 10.0F * this.scale;
      outputC.level = service.accelZ / 10.0F * this.scale;
   }

   @Override
   public void setRange(double time, double timeStep) {
      // Setting levels here gives the outputs current readings from the start of a run, before any
      // event arrives.
      this.onEvent();
   }

   @Override
   public String getType() {
      return "U";
   }
}
