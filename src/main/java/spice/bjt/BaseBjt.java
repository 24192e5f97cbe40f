package spice.bjt;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.sim.controlled.CurrentControlledCurrentSource;
import app.sim.controlled.CurrentControlledSourceBase;
import circuit.element2.ShockleyDiodeModel;
import app.circuit.element2.Capacitor;
import app.circuit.sim.element.passive.Resistor;
import circuit.element.BipolarTransistor;
import circuit.element.BjtModel;
import circuit.element.CapacitorModel;
import circuit.element.Quantity;
import app.circuit.sim.model.ResistorModel;

import app.common.text.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * Composite transistor built from two diode models, their capacitors and shunts, series resistors,
 * controlled sources and a limiter. Subclasses supply the node wiring through loops.
 */
abstract public class BaseBjt extends CompositeElement
{
  // ports
  public final static int[] extraTerminals = { 1, 2, 3, 5 };
  
  public Capacitor emitterBranch = new Capacitor(new CapacitorModel());
  public Capacitor collectorBranch = new Capacitor(new CapacitorModel());
  public Resistor emitterShunt = new Resistor(new ResistorModel());
  public Resistor collectorShunt = new Resistor(new ResistorModel());

  public double temperature = 1;

  public Resistor emitterCharge = new Resistor(PaintUtil.valueModel(0));
  public Resistor baseCharge = new Resistor(PaintUtil.valueModel(0));
  public Resistor collectorCharge = new Resistor(PaintUtil.valueModel(0));

  public BjtLimiter limiter;
  
  public CircuitElement emitterAreaFactor = new Resistor(PaintUtil.valueModel(1));
  public CircuitElement collectorAreaFactor = new Resistor(PaintUtil.valueModel(1));
  
  public boolean hasSubstrate;
  
  /**
   * Field initializers run before the constructor body, so emitterBranch already exists here.
   * collectorSource is created in the constructor instead.
   */
  public ShockleyDiodeModel emitterSource = new ShockleyDiodeModel(emitterBranch);
  public ShockleyDiodeModel collectorSource;
  public CurrentControlledSourceBase emitterTerminal;
  public CurrentControlledSourceBase collectorTerminal;
 
  public BaseBjt(boolean npn)
  {
    collectorSource = new ShockleyDiodeModel(collectorBranch);
    
    emitterBranch.embedded = true;
    collectorBranch.embedded = true;
    
    emitterSource.label = "emitter";
    collectorSource.label = "collector";
    
    emitterTerminal = new CurrentControlledCurrentSource();
    collectorTerminal = new CurrentControlledCurrentSource();
    // The limiter keeps a back-reference to this transistor, so clone has to reset it.
    limiter = new BjtLimiter(this, npn);
    
    // The composite lists itself first. clone maps fields by index, so the original and the copy
    // must keep the same children order.
    children = new CircuitElement[] {
        this, 
        
        emitterAreaFactor, collectorAreaFactor, baseCharge, collectorCharge,
        
        emitterSource, collectorSource,
        emitterTerminal, collectorTerminal,
        
        emitterBranch, collectorBranch,
        emitterShunt, collectorShunt,
        emitterCharge, limiter
        };
  }
  
  public void loadParameters()
  {
    BipolarTransistor value = (BipolarTransistor) this.value;
    BjtModel model = (BjtModel) value.model;
    
    double newValue = value.area.defaultValue;
    double e = emitterSource.getBaseArea();
    double c = collectorSource.getBaseArea();

    // Each charge value is multiplied by the old temperature before that field is replaced, then
    // divided by the new one. For example, 10 at 1 becomes 5 at 2.
    double bq = baseCharge.getValue2() * temperature;
    double cq = collectorCharge.getValue2() * temperature;
    double eq = emitterCharge.getValue2() * temperature;

    // From here on, temperature holds the area value. setArea and the divisions below must see the
    // new value.
    temperature = newValue;
    collectorSource.setArea(temperature);
    emitterSource.setArea(temperature);

    // scale resistances by temperature
    baseCharge.setResistance(bq/temperature);
    collectorCharge.setResistance(cq/temperature);
    emitterCharge.setResistance(eq/temperature);

    // e and c were read before setArea, so mainParam is the old base area times the new area.
    emitterSource.mainParam = e * emitterSource.area;
    // Each field change is followed by updateTemperatureParams, so the source recomputes from its
    // current fields.
    emitterSource.updateTemperatureParams();
    collectorSource.mainParam = c * collectorSource.area;
    collectorSource.updateTemperatureParams();

    newValue = model.baseResistance.defaultValue;
    emitterCharge.setResistance((newValue == 0 ? 0 : newValue)/temperature);

    newValue = model.emitterResistance.defaultValue;
    baseCharge.setResistance((newValue == 0 ? 0 : newValue)/temperature);

    newValue = model.collectorResistance.defaultValue;
    collectorCharge.setResistance((newValue == 0 ? 0 : newValue)/temperature);

    newValue = model.junctionCapacitance.defaultValue;
    emitterSource.mainParam = newValue * emitterSource.area;
    emitterSource.updateTemperatureParams();

    newValue = model.junctionPotential.defaultValue;
    collectorSource.mainParam = newValue * collectorSource.area;
    collectorSource.updateTemperatureParams();
    
    newValue = model.gradingCoefficient.defaultValue;
    emitterSource.bandGapNominal = newValue;
    emitterSource.updateTemperatureParams();

    newValue = model.transitTime.defaultValue;
    collectorSource.bandGapNominal = newValue;
    collectorSource.updateTemperatureParams();

    newValue = model.depletionCapacitance.defaultValue;
    emitterSource.depletionCoefficient = newValue;
    emitterSource.updateTemperatureParams();

    newValue = model.reverseKnee.defaultValue;
    collectorSource.depletionCoefficient = newValue;
    collectorSource.updateTemperatureParams();
  
    // The limiter reads these in refreshChanged. threshold0 and threshold1 end up as divisors
    // there.
    limiter.gain0 = model.saturationCurrent.defaultValue;
    limiter.gain1 = model.forwardGain.defaultValue;
    limiter.threshold0 = model.forwardEmission.defaultValue;
    limiter.threshold1 = model.reverseGain.defaultValue;
    
    newValue = model.reverseEmission.defaultValue;
    emitterSource.basicParam = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.basicParam = newValue;
    collectorSource.updateTemperatureParams();

    newValue = model.earlyVoltage.defaultValue;
    emitterSource.auxiliaryParam = newValue;
    emitterSource.updateTemperatureParams();

    newValue = model.forwardKnee.defaultValue;
    collectorSource.auxiliaryParam = newValue;
    collectorSource.updateTemperatureParams();

    emitterSource.struct = model.reverseCapacitance.defaultValue;
    collectorSource.struct = model.capacitancePotential.defaultValue;

    Quantity q;
    q = model.parameters.get("EG");
    // Missing EG, XTI or TNOM fall back to 1.11, 3.0 and the simulator's nominal temperature. Both
    // junctions always get the same value.
    newValue = (q != null ? q.defaultValue : 1.11);
    emitterSource.bandGapEnergy = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.bandGapEnergy = newValue;
    collectorSource.updateTemperatureParams();
    
    q = model.parameters.get("XTI");
    newValue = (q != null ? q.defaultValue : 3.0);
    emitterSource.saturationTempExponent = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.saturationTempExponent = newValue;
    collectorSource.updateTemperatureParams();
        
    q = model.parameters.get("TNOM");
    newValue = (q != null ? q.defaultValue : SimulatorService.instance.settings.nominalTemperature);
    emitterSource.nominalTemperature = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.nominalTemperature = newValue;
    collectorSource.updateTemperatureParams();

    Quantity tempExpression = ((BipolarTransistor) value).temperatureParameter;
    emitterSource.temperatureParameter = tempExpression;
    emitterSource.updateTemperatureParams();
    collectorSource.temperatureParameter = tempExpression;
    collectorSource.updateTemperatureParams();

    hasSubstrate = value.hasTemperaturePin.enabled;

    boolean npn = isNpn();
    // setNpn is called only when the stored polarity differs from hasSubstratePin.
    if (npn != value.hasSubstratePin.enabled)
      setNpn(value.hasSubstratePin.enabled);
  }
  
  abstract public boolean isNpn();
  abstract public void setNpn(boolean npn);
  
  public Object clone()
  {
    // super.clone leaves these fields pointing at the original's children. Each one is matched by
    // identity in the original and replaced with the copy's child at the same index.
    BaseBjt c = (BaseBjt) super.clone();
    
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] == emitterTerminal)
        c.emitterTerminal = (CurrentControlledSourceBase) c.children[i];
      if (children[i] == collectorTerminal)
        c.collectorTerminal = (CurrentControlledSourceBase) c.children[i];
    
      if (children[i] == emitterBranch)
        c.emitterBranch = (Capacitor) c.children[i];
      if (children[i] == collectorBranch)
        c.collectorBranch = (Capacitor) c.children[i];
      
      if (children[i] == emitterCharge)
        c.emitterCharge = (Resistor) c.children[i];
      if (children[i] == baseCharge)
        c.baseCharge = (Resistor) c.children[i];
      if (children[i] == collectorCharge)
        c.collectorCharge = (Resistor) c.children[i];
      
      if (children[i] == limiter)
      {
        c.limiter = (BjtLimiter) c.children[i];
        // Without this, the copied limiter would drive the original's controlled sources.
        c.limiter.bjt = c;
      }
    }
    
    // the sources are rewired once the copied capacitors are known
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] == emitterSource)
      {
        c.emitterSource = (ShockleyDiodeModel) c.children[i];
        // The callback must be the copied capacitor, which the first loop has already assigned.
        c.emitterSource.solverCallback = c.emitterBranch;
      }
      
      if (children[i] == collectorSource)
      {
        c.collectorSource = (ShockleyDiodeModel) c.children[i];
        c.collectorSource.solverCallback = c.collectorBranch;
      }
    }
    
    return c;
  }
  
  public void setRange(double start, double length)
  {
    double r = SimulatorService.instance.settings.gmin;
    // The shunt is 1/gmin, so gmin 1e-12 gives 1e12 ohms. A gmin of 0 gives an infinite
    // resistance.
    double c = (r == 0 ? Double.POSITIVE_INFINITY : 1/r);
    emitterShunt.setResistance(c);
    collectorShunt.setResistance(c);
  }

  public String getDescription()
  {
    return netlistName("Q") + " bf " + limiter.gain0;
  }
  
  public String toNetlist()
  {
    String modelId = Element2.createModelId();

    // The name is followed by pins 1 to 3, then pin 4 when isNpn is true, or node 0 when only a
    // substrate exists. Pin 5 is added when hasSubstrate is set.
    String terminals = netlistName("Q") + " " +
    getPin(1).node.name + " " +
    getPin(2).node.name + " " +
    getPin(3).node.name + (isNpn() ? PaintUtil.newBuilder(" ").append(getPin(4).node.name).toString() : 
      hasSubstrate ? " 0" : "") + (hasSubstrate ? PaintUtil.newBuilder(" ").append(getPin(5).node.name).toString() : "") + " Q";
    
    // area= is written only when temperature is not 1, and temp= only when the emitter source has
    // an expression. The model line follows the instance line.
    return PaintUtil.appendTail(PaintUtil.appendPair(new StringBuilder().append(terminals).append(modelId)
        .append(temperature == 1 ? "" : PaintUtil.newBuilder(" area=").append(temperature).toString()),
        emitterSource.hasTemperatureExpression() ? 
            PaintUtil.newBuilder(" temp=").append(emitterSource.temperatureParameter.format(numberFormat)).toString() : "",
        " OFF\n"), ".model Q", modelId).append(this instanceof NpnBjt ? " NPN" : " PNP")
        .append(getModelParameters().toNetlistString()).toString();
  }
  
  public boolean isAnalog() { return true; }
  
  public String getPrefix() { return "Q"; }
  
  public int[] getPinIndexes()
  {
    // The pin count follows both the substrate flag and isNpn.
    if (hasSubstrate)
      return isNpn() ? Element2.FIVE_PINS : extraTerminals;

    return isNpn() ? Element2.FOUR_PINS : Element2.THREE_PINS;
  }
}
