/*
 * Base for composite elements configured from a RelayModel. It holds an RlcBranch set up from a
 * coil's series resistance and inductance, and two current-controlled switches whose threshold and
 * hysteresis come from the coil's operating voltage and resistance. Subclasses receive the model's
 * ron through setReflectedTerm and its roff through setForwardTerm. updateDelay reapplies roff on
 * every setRange.
 */
package b.d.a.l7.multiport;

import app.automaton.CompositeElement;
import app.circuit.element2.RlcBranch;
import app.circuit.switches.CurrentControlledSwitch;
import app.circuit.switches.SwitchElement;
import circuit.element.ComponentProperty;
import circuit.element.Inductor;
import circuit.element.Quantity;
import circuit.element.RelayModel;
import com.taldavan.circuitsafari.SimulatorService;

abstract public class AbstractTransmissionLine extends CompositeElement {
   public RlcBranch lossyElement = new RlcBranch(new Inductor());
   public SwitchElement forwardSegment = new CurrentControlledSwitch(),
         reflectedSegment = new CurrentControlledSwitch();
   public double timeStep, delay2;

   abstract public void setForwardTerm(double resistance);
   abstract public void setReflectedTerm(double resistance);
   abstract public boolean isTerminated();

   {
      // Each value is applied by updateResistance right after it is set, giving 1 ohm on and 1e12
      // off.
      forwardSegment.onResistance = 1;
      forwardSegment.updateResistance();
      forwardSegment.offResistance = 1e12;
      forwardSegment.updateResistance();
      reflectedSegment.onResistance = 1;
      reflectedSegment.updateResistance();
      reflectedSegment.offResistance = 1e12;
      reflectedSegment.updateResistance();
   }

   @Override
   public void loadParameters() {
      RelayModel relayModel = (RelayModel)node;    
      double resistance  = relayModel.coilResistanceValue.numericValue;
      double inductance  = relayModel.coilInductanceValue.numericValue;
      // The branch's inductor node is cloned, the copy receives the coil values, and the copy is
      // then passed to setProperties.
      Inductor inductor = (Inductor)lossyElement.node.clone();
      ComponentProperty resistanceProperty = Inductor.seriesResistanceProp;
      resistanceProperty.setValue(inductor, new Quantity(resistance, resistanceProperty.unit));
      inductor.setInductance(inductance);
      lossyElement.setProperties(inductor);
      timeStep = relayModel.coilOperatingVoltageValue.numericValue;
      // The threshold is half the coil current V/R and the hysteresis is one sixth of it. For
      // example, 12 V across 100 ohms gives a threshold of 0.06 and a hysteresis of 0.02.
      forwardSegment.threshold = timeStep * 0.5 / resistance;
      forwardSegment.hysteresis = timeStep * 0.3333333333333333 / 2 / resistance;
      reflectedSegment.threshold = timeStep * 0.5 / resistance;
      reflectedSegment.hysteresis = timeStep * 0.3333333333333333 / 2 / resistance;
      setReflectedTerm(relayModel.ronValue.numericValue);
      // roff is kept unconverted so that updateDelay can replace infinity using the gmin in effect
      // when it runs.
      delay2 = relayModel.roffValue.numericValue;
      updateDelay();
   }
   public final void updateDelay() {
      double virtualRoff = delay2;
      // An infinite off resistance is replaced by 1/gmin, or by 1e12 when gmin is zero. For
      // example, a gmin of 1e-12 gives 1e12.
      if (virtualRoff == Double.POSITIVE_INFINITY) {
         double loopFrequency = SimulatorService.instance.solver.settings.gmin;
         if (loopFrequency != 0.0)
            virtualRoff = 1 / loopFrequency;
         else
            virtualRoff = 1.e12;
      }
      setForwardTerm(virtualRoff);
   }

   @Override public void setRange(final double t0, final double dt0) {
      updateDelay();
   }
   @Override
   public String getType() {
      return "K";
   }
   @Override
   public double getSpeed() { throw new AssertionError(); }
}
