/*
 * Models one diode as four elements joined in parallel between the same two pins: this element, a
 * ShockleyDiodeModel for the junction, an InductorNetwork built on a capacitor model with zero
 * series resistance, and a resistor sized from the solver's gmin. loadParameters pushes the node's
 * Part into both this element and the junction model. setRange sizes the two helper branches from
 * SimulatorService settings. getSourceName writes the diode as a SPICE instance line plus a
 * matching .model line, and clone relinks the three helper fields to the copy's children.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element2.InductorNetwork;
import app.circuit.element2.Resistor;
import circuit.element.CapacitorModel;
import circuit.element.DiodeModel;
import circuit.element.Part;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

public class DiodeComponent extends CompositeElement implements Branch {
   /**
    * Helper branch whose inductance comes from SimulatorService.shuntValue in setRange; its
    * capacitor is marked hidden.
    */
   public InductorNetwork sourceElement;

   @Override
   public boolean isAnalog() {
      return true;
   }

   @Override
   public int[] getPinIndexes() {
      return Element2.PINS_2;
   }

   @Override
   public String getType() {
      return "D";
   }

   public ShockleyDiodeModel model;
   /**
    * Resistor of 1/gmin across the pins, set in setRange.
    */
   public Resistor inverseResistor;

   /**
    * The junction model reads the same Part as this element, so both stay in step with one
    * parameter set.
    */
   @Override
   public void loadParameters() {
      Part partValue = this.node;
      this.setProperties(partValue);
      this.model.setProperties(partValue);
   }

   public DiodeComponent() {
      CapacitorModel inputCapacitorModel = new CapacitorModel();
      inputCapacitorModel.setSeriesResistance(0.0D);
      this.sourceElement = new InductorNetwork(inputCapacitorModel);
      this.model = new ShockleyDiodeModel();
      circuit.element.Resistor inverseResistorModel = new circuit.element.Resistor();
      this.inverseResistor = new Resistor(inverseResistorModel);
      this.sourceElement.capacitor.hidden = true;
      this.children = new CircuitElement[]{this, this.model, this.sourceElement, this.inverseResistor};
      // Each inner array ties one pin number across all four children, so every pin 1 is joined
      // and every pin 2 is joined: a parallel connection.
      this.loops = new PartPin[][]{{new PartPin(this, 1), new PartPin(this.model, 1), new PartPin(this.sourceElement, 1), new PartPin(this.inverseResistor, 1)}, {new PartPin(this, 2), new PartPin(this.model, 2), new PartPin(this.sourceElement, 2), new PartPin(this.inverseResistor, 2)}};
   }

   @Override
   public Object clone() {
      // Fields are relinked by position, so the copy's children array must keep the same order as
      // this one's.
      DiodeComponent copy = (DiodeComponent)super.clone();

      for(int i = 0; i < this.children.length; ++i) {
         if (this.children[i] == this.model) {
            copy.model = (ShockleyDiodeModel)copy.children[i];
         }

         if (this.children[i] == this.sourceElement) {
            copy.sourceElement = (InductorNetwork)copy.children[i];
         }

         if (this.children[i] == this.inverseResistor) {
            copy.inverseResistor = (Resistor)copy.children[i];
         }
      }

      return copy;
   }

   @Override
   public void setRange(double resistanceSource, double sourceValue) {
      double gmin = SimulatorService.instance.solverOptions.gmin;
      // Example: gmin 1e-12 gives 1e12 Ω; a gmin of 0 leaves the branch open instead of dividing
      // by zero.
      this.inverseResistor.setResistance(gmin == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / gmin);
      this.sourceElement.setInductance(SimulatorService.instance.shuntValue);
   }

   public boolean hasTemperature() {
      return this.model.hasTemperatureExpression();
   }

   @Override
   public String getSourceName() {
      // One generated name is used both as the model reference on the instance line and on the
      // .model line, so the two match.
      String pre = Element2.nextName();
      // The area= setting is written only when the area differs from 1.
      StringBuilder a = new StringBuilder(this.spiceName("D") + " " + this.getPinSignal(1).node.netName + " " + this.getPinSignal(2).node.netName + " D" + pre + (this.model.offsetB == 1.0D ? "" : " area=" + this.model.offsetB));
      String b = this.hasTemperature() ? " temp=" + this.model.temperatureParameter.format(this.simulator) : "";
      // The .model line text comes from the node's DiodeModel, under the same generated name.
      return PaintUtil.join(a, b, "\n") + ".model D" + pre + " D" + ((DiodeModel) this.node).getModel().toSpiceString();
   }
}
