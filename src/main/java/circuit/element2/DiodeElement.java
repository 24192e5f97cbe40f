/*
 * Splits a diode into a series resistor and a DiodeComponent: pin 1 feeds the resistor, the
 * resistor feeds the diode, and the diode's pin 2 is this element's pin 2. loadParameters moves
 * the series resistance RS out of cloned diode parameters into the resistor and zeroes it in the
 * copy given to the diode, so it is counted once. Admittance and branch current are read from the
 * resistor, which carries the whole series current.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.Element2;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import app.matrix.Complex;
import circuit.element.DiodeModel;
import circuit.element.DiodeModel2;
import circuit.element.Part;
import circuit.element.Quantity;
import app.util.PaintUtil;

public class DiodeElement extends PhasorElement implements Branch, Steppable, Component {
   /**
    * Starts at 0 Ω until loadParameters sets it from RS.
    */
   public Resistor core = new Resistor(PaintUtil.newResistorModel(0.0D));
   public DiodeComponent component;

   @Override
   public Complex getAdmittance() {
      return this.core.getAdmittance();
   }

   @Override
   public double getBranchCurrent() {
      return this.core.getBranchCurrent();
   }

   @Override
   public void setProperties(Part part) {
      super.setProperties(part);
   }

   @Override
   public int[] getPinIndexes() {
      return Element2.PINS_2;
   }

   @Override
   public String getType() {
      return "D";
   }

   public DiodeElement() {
      this.children = new CircuitElement[]{this, this.component = new DiodeComponent(), this.core};
      this.loops = new PartPin[][]{{new PartPin(this, 1), new PartPin(this.core, 1)}, {new PartPin(this.core, 2), new PartPin(this.component, 1)}, {new PartPin(this, 2), new PartPin(this.component, 2)}};
   }

   @Override
   public void loadParameters() {
      // The RS value is read below before it is zeroed on these clones.
      DiodeModel model = (DiodeModel)this.node.clone();
      DiodeModel2 model2 = (DiodeModel2)model.model.clone();
      model.model = model2;
      circuit.element.Resistor coreModel = (circuit.element.Resistor)this.core.copyModel().clone();
      // Example: RS of 10 Ω makes core a 10 Ω resistor.
      coreModel.setResistance(model2.seriesResistance.numericValue);
      this.core.setProperties(coreModel);
      // RS is zeroed both in the parameter map and through the property so the diode sees no
      // series resistance; otherwise it would be applied a second time on top of core.
      model2.parameters.put("RS", new Quantity(0.0D, "\u03a9"));
      DiodeModel2.seriesResistanceProperty.setValue(model, new Quantity(0.0D, DiodeModel2.seriesResistanceProperty.unit));
      this.component.setProperties(model);
   }

   @Override
   public Object clone() {
      // Fields are relinked by matching positions in the children arrays.
      DiodeElement diode = (DiodeElement)super.clone();

      for(int i = 0; i < this.children.length; ++i) {
         if (this.children[i] == this.core) {
            diode.core = (Resistor)diode.children[i];
         }

         if (this.children[i] == this.component) {
            diode.component = (DiodeComponent)diode.children[i];
         }
      }

      return diode;
   }

   @Override
   public void stampAc() {
      // In series, the resistor's branch current is also the diode's current.
      this.m_real = this.getBranchCurrent();
   }

   @Override
   public void stampDc() {
      // The DC admittance is the resistor's.
      this.setAdmittance(this.getAdmittance());
   }
}
