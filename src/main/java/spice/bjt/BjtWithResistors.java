/*
 * Wraps an NPN or PNP BaseBjt with series resistors on base and collector, plus an optional
 * emitter resistor and an optional pin 5 resistor. The model's RB, RC and, when the emitter
 * resistor exists, RE are carried by these resistors, while the inner device sees them as zero.
 * loadParameters reads the device flags, rebuilds the children and wiring through buildComponents,
 * then sets the resistor values and hands the adjusted device to intrinsicBjt. Pin currents and
 * admittances are read back from the resistors.
 */
package spice.bjt;

import app.automaton.CircuitElement;
import app.automaton.Component;
import app.automaton.CompositeElement;
import app.automaton.PartPin;
import app.circuit.element2.Resistor;
import app.matrix.Complex;
import circuit.element.BipolarTransistor;
import circuit.element.BjtModel;
import circuit.element.Quantity;

import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class BjtWithResistors extends CompositeElement implements Component
{
  public boolean npn;
  public Resistor baseResistor, collectorResistor;
  public Resistor emitterResistor;
  public Resistor substrateResistor;
  
  // internal Part
  public BaseBjt intrinsicBjt;
  
  /**
   * Set in loadParameters from the device's substrate-pin flag; decides whether pin 3 goes through
   * emitterResistor and whether pin 4 is joined straight through.
   */
  public boolean hasEmitterResistor;
  /**
   * Set from the device's temperature-pin flag; adds substrateResistor between outer pin 5 and
   * inner pin 5.
   */
  public boolean hasSubstrateResistor;
  
  /**
   * Fields are matched to the copy's children by index, as in BaseBjt.clone; an optional resistor
   * that is null matches no child and stays null in the copy.
   */
  public Object clone()
  {
    BjtWithResistors copy = (BjtWithResistors) super.clone();
    
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] == collectorResistor)
        copy.collectorResistor = (Resistor) copy.children[i];

      if (children[i] == baseResistor)
        copy.baseResistor = (Resistor) copy.children[i];
      
      if (children[i] == emitterResistor)
        copy.emitterResistor = (Resistor) copy.children[i];
      
      if (children[i] == substrateResistor)
        copy.substrateResistor = (Resistor) copy.children[i];
      
      if (children[i] == intrinsicBjt)
        copy.intrinsicBjt = (BaseBjt) copy.children[i];
    }
    
    return copy;
  }
  
  public void loadParameters()
  {
    // The RB, RC and RE property changes below are made on this clone, which is what intrinsicBjt
    // finally receives.
    BipolarTransistor value = (BipolarTransistor) this.node.clone();
    hasEmitterResistor = value.hasSubstratePin.enabled;
    hasSubstrateResistor = value.hasTemperaturePin.enabled;
    
    // Runs after the flags are set, because it creates new resistors and wiring from them;
    // resistor properties set before it would be lost with the replaced resistors.
    buildComponents();

    BjtModel model = (BjtModel) value.model.clone();
    value.model = model;

    circuit.element.Resistor r;
    
    r = (circuit.element.Resistor) collectorResistor.copyModel().clone();
    r.setResistance(model.collectorResistance.numericValue == 0 ? 0 : model.collectorResistance.numericValue);
    collectorResistor.setProperties(r);
    
    r = (circuit.element.Resistor) baseResistor.copyModel().clone();
    r.setResistance(model.baseResistance.numericValue == 0 ? 0 : model.baseResistance.numericValue);
    baseResistor.setProperties(r);
    
    Map<String,Quantity> parameters = model.parameters;
    
    // RE moves to emitterResistor only when that resistor exists; otherwise the emitter resistance
    // stays in the model for the inner device.
    if (hasEmitterResistor)
    {
      r = (circuit.element.Resistor) emitterResistor.copyModel().clone();
      r.setResistance(model.emitterResistance.numericValue == 0 ? 0 : model.emitterResistance.numericValue);
      emitterResistor.setProperties(r);
      
      parameters.put("RE", new Quantity(0, "\u03a9"));
      BjtModel.RE_PROPERTY.setValue(value, new Quantity(0, BjtModel.RE_PROPERTY.unit));
    }

    // RB and RC are always zeroed, both in the parameter map and through the property setters,
    // since baseResistor and collectorResistor are always present.
    parameters.put("RB", new Quantity(0, "\u03a9"));
    parameters.put("RC", new Quantity(0, "\u03a9"));

    BjtModel.RB_PROPERTY.setValue(value, new Quantity(0, BjtModel.RB_PROPERTY.unit));
    BjtModel.RC_PROPERTY.setValue(value, new Quantity(0, BjtModel.RC_PROPERTY.unit));
    
    intrinsicBjt.setProperties(value);
  }
  
  public BjtWithResistors(boolean npn)
  {
    this.npn = npn;
    // The flags are still false here, so the first build has four children and wires only pins 1
    // to 3.
    buildComponents();
  }

  public final void buildComponents()
  {
    baseResistor = new Resistor(PaintUtil.valueModel(0));
    collectorResistor = new Resistor(PaintUtil.valueModel(0));
    
    // Every build creates a new inner transistor, so a call from loadParameters replaces the
    // earlier one.
    intrinsicBjt = npn ? new NpnBjt() : new PnpBjt();
    
    ArrayList<CircuitElement> newChildren = new ArrayList<CircuitElement>();
    ArrayList<PartPin[]> newLoops = new ArrayList<PartPin[]>();
    
    newChildren.addAll(Arrays.asList(this, intrinsicBjt, baseResistor, collectorResistor));
    
    // Each PartPin group is one node: outer pin 2 reaches inner pin 2 through collectorResistor,
    // and outer pin 1 reaches inner pin 1 through baseResistor.
    newLoops.addAll(Arrays.asList(new PartPin[][] {
        { new PartPin(this, 2), new PartPin(collectorResistor, 1),  },
        { new PartPin(intrinsicBjt, 2), new PartPin(collectorResistor, 2),  }, 
        { new PartPin(this, 1), new PartPin(baseResistor, 1),  },
        { new PartPin(intrinsicBjt, 1), new PartPin(baseResistor, 2),  }, }));
    
    if (hasEmitterResistor)
    {
      newChildren.add(emitterResistor = new Resistor(PaintUtil.valueModel(0)));
      newLoops.add(new PartPin[] { new PartPin(this, 3), new PartPin(emitterResistor, 1)  });
      newLoops.add(new PartPin[] { new PartPin(intrinsicBjt, 3), new PartPin(emitterResistor, 2)  });
      
      // Pin 4 is joined straight through only in this branch.
      newLoops.add(new PartPin[] { new PartPin(this, 4), new PartPin(intrinsicBjt, 4)  });
    }
    else
    {
      emitterResistor = null;
      newLoops.add(new PartPin[] { new PartPin(this, 3), new PartPin(intrinsicBjt, 3)  });
    }

    if (hasSubstrateResistor)
    {
      newChildren.add(substrateResistor = new Resistor(PaintUtil.valueModel(0)));
      newLoops.add(new PartPin[] { new PartPin(this, 5), new PartPin(substrateResistor, 1)  });
      newLoops.add(new PartPin[] { new PartPin(intrinsicBjt, 5), new PartPin(substrateResistor, 2)  });
    }
    else
    {
      substrateResistor = null;
    }
    

    children = newChildren.toArray(new CircuitElement[0]);
    loops = newLoops.toArray(new PartPin[0][]);
  }

  public String getType() { return "Q"; }

  /**
   * Pin 3 without an emitter resistor is the negated sum of the base and collector currents, so
   * 1e-5 A and 1e-3 A give -1.01e-3 A. Pin 4 negates the sum of all three resistor currents,
   * reading emitterResistor. Pin 5 reads substrateResistor, and any other pin throws
   * AssertionError.
   */
  public double getSignedValue(int pin)
  {
    double tot = 0;
    
    switch (pin)
    {
    case 1:
      return baseResistor.getBranchCurrent();
    case 2:
      return collectorResistor.getBranchCurrent();
    case 3:
      if (hasEmitterResistor)
        return emitterResistor.getBranchCurrent();
      else
        return -(baseResistor.getBranchCurrent() + collectorResistor.getBranchCurrent());
    case 4:
      tot += collectorResistor.getBranchCurrent();
      
      tot += emitterResistor.getBranchCurrent();
      
      tot += baseResistor.getBranchCurrent();
      
      return -tot;
    case 5:
      return substrateResistor.getBranchCurrent();
    default:
      throw new AssertionError();
    }
  }

  /**
   * Reports the inner transistor's pin set.
   */
  public int[] getPinIndexes() { return intrinsicBjt.getPinIndexes(); }

  /**
   * Same pin rules as getSignedValue, but with complex admittances instead of conductances.
   */
  public Complex getComplexValueAt(int pin)
  {
    Complex i1 = Complex.ZERO;
    
    switch (pin)
    {
    case 1:
      return baseResistor.getAdmittance();
    case 2:
      return collectorResistor.getAdmittance();
    case 3:
      if (hasEmitterResistor)
        return emitterResistor.getAdmittance();
      else
        return i1.subtract(baseResistor.getAdmittance().add(collectorResistor.getAdmittance()));
    case 4:
      return i1.subtract(collectorResistor.getAdmittance().add(emitterResistor.getAdmittance().add(baseResistor.getAdmittance())));
    case 5:
      return substrateResistor.getAdmittance();
    default:
      throw new AssertionError();
    }
  }
}
