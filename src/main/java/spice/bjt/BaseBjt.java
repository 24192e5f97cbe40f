/*
 * Models a bipolar transistor as a composite of child elements: two junction sources with their
 * capacitors and shunt resistors, two current-controlled current sources, three series resistors,
 * two unit area-factor resistors and a limiter. loadParameters copies device and model values from
 * the attached BipolarTransistor into these children. setRange sets the shunts from the solver's
 * gmin, and getSourceName writes the device as a SPICE instance line followed by its .model card.
 * Subclasses supply the wiring between children and the substrate-pin flag, which together with
 * hasTemperaturePin decides the pin set.
 */
package spice.bjt;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.sim.controlled.CurrentControlledCurrentSource;
import app.sim.controlled.CurrentControlledSourceBase;
import circuit.element2.ShockleyDiodeModel;
import app.circuit.element2.Capacitor;
import app.circuit.element2.Resistor;
import circuit.element.BipolarTransistor;
import circuit.element.BjtModel;
import circuit.element.CapacitorModel;
import circuit.element.Quantity;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

abstract public class BaseBjt extends CompositeElement
{
  // ports
  public final static int[] extraTerminals = { 1, 2, 3, 5 };
  
  /**
   * Junction capacitors; each is handed to its ShockleyDiodeModel and hidden in the constructor,
   * and clone points the copied sources at the copied capacitors.
   */
  public Capacitor emitterBranch = new Capacitor(new CapacitorModel());
  public Capacitor collectorBranch = new Capacitor(new CapacitorModel());
  /**
   * In the subclass wiring these sit across the junction capacitors, sharing both of their nodes;
   * setRange sets them to 1/gmin.
   */
  public Resistor emitterShunt = new Resistor(new circuit.element.Resistor());
  public Resistor collectorShunt = new Resistor(new circuit.element.Resistor());

  /**
   * Holds the value loadParameters reads from value.area and passes to both sources' setArea;
   * getSourceName omits area= while it is 1.
   */
  public double temperature = 1;

  /**
   * Series resistors that start at 0; loadParameters sets each one to a model resistance divided
   * by the area.
   */
  public Resistor emitterCharge = new Resistor(PaintUtil.valueModel(0));
  public Resistor baseCharge = new Resistor(PaintUtil.valueModel(0));
  public Resistor collectorCharge = new Resistor(PaintUtil.valueModel(0));

  /**
   * Created in the constructor with this transistor as owner; clone points the copied limiter back
   * at the copy.
   */
  public BjtLimiter limiter;
  
  /**
   * Unit-valued resistors that, in the subclass wiring, link an internal node to one pin of a
   * controlled source.
   */
  public CircuitElement emitterAreaFactor = new Resistor(PaintUtil.valueModel(1));
  public CircuitElement collectorAreaFactor = new Resistor(PaintUtil.valueModel(1));
  
  /**
   * Copied from the device in loadParameters; getPinIndexes and getSourceName read it to add pin
   * 5.
   */
  public boolean hasTemperaturePin;
  
  /**
   * Built from emitterBranch, which field order initialises first; collectorSource gets
   * collectorBranch in the constructor.
   */
  public ShockleyDiodeModel emitterSource = new ShockleyDiodeModel(emitterBranch);
  public ShockleyDiodeModel collectorSource;
  /**
   * Both are CurrentControlledCurrentSource instances whose control values the limiter sets.
   */
  public CurrentControlledSourceBase emitterTerminal;
  public CurrentControlledSourceBase collectorTerminal;
 
  public BaseBjt(boolean npn)
  {
    collectorSource = new ShockleyDiodeModel(collectorBranch);
    
    emitterBranch.hidden = true;
    collectorBranch.hidden = true;
    
    emitterSource.label = "emitter";
    collectorSource.label = "collector";
    
    emitterTerminal = new CurrentControlledCurrentSource();
    collectorTerminal = new CurrentControlledCurrentSource();
    limiter = new BjtLimiter(this, npn);
    
    // The element itself comes first, and the subclass loops refer to these children. clone relies
    // on the copy's array keeping this order, so that fields can be matched to children by index.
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
    // Both casts assume the node is a BipolarTransistor carrying a BjtModel; any other type throws
    // ClassCastException.
    BipolarTransistor value = (BipolarTransistor) this.node;
    BjtModel model = (BjtModel) value.model;
    
    double newValue = value.area.numericValue;
    double e = emitterSource.getBaseArea();
    double c = collectorSource.getBaseArea();

    double bq = baseCharge.getValue2() * temperature;
    double cq = collectorCharge.getValue2() * temperature;
    double eq = emitterCharge.getValue2() * temperature;

    // From here on the field holds the new area and every later division uses it, so an area of 0
    // makes the quotients infinite, or NaN where the numerator is also 0.
    temperature = newValue;
    collectorSource.setArea(temperature);
    emitterSource.setArea(temperature);

    // scale resistances by temperature
    baseCharge.setResistance(bq/temperature);
    collectorCharge.setResistance(cq/temperature);
    emitterCharge.setResistance(eq/temperature);

    // e and c were read before setArea, so junctionAreaScaled is the old base area times the new area.
    emitterSource.junctionAreaScaled = e * emitterSource.offsetB;
    // updateTemperatureParams is rerun after each field change, so the derived values follow every
    // assignment; the last call, after temperatureParameter, sees all fields set in this method.
    emitterSource.updateTemperatureParams();
    collectorSource.junctionAreaScaled = c * collectorSource.offsetB;
    collectorSource.updateTemperatureParams();

    // The ternary turns a zero, including -0.0, into positive zero and otherwise passes the value
    // through before it is divided by the area; 100 with an area of 2 gives 50.
    newValue = model.baseResistance.numericValue;
    emitterCharge.setResistance((newValue == 0 ? 0 : newValue)/temperature);

    newValue = model.emitterResistance.numericValue;
    baseCharge.setResistance((newValue == 0 ? 0 : newValue)/temperature);

    newValue = model.collectorResistance.numericValue;
    collectorCharge.setResistance((newValue == 0 ? 0 : newValue)/temperature);

    newValue = model.junctionCapacitance.numericValue;
    emitterSource.junctionAreaScaled = newValue * emitterSource.offsetB;
    emitterSource.updateTemperatureParams();

    newValue = model.junctionPotential.numericValue;
    collectorSource.junctionAreaScaled = newValue * collectorSource.offsetB;
    collectorSource.updateTemperatureParams();
    
    newValue = model.gradingCoefficient.numericValue;
    emitterSource.bandGapNominal = newValue;
    emitterSource.updateTemperatureParams();

    newValue = model.transitTime.numericValue;
    collectorSource.bandGapNominal = newValue;
    collectorSource.updateTemperatureParams();

    newValue = model.depletionCapacitance.numericValue;
    emitterSource.depletionCoefficient = newValue;
    emitterSource.updateTemperatureParams();

    newValue = model.reverseKnee.numericValue;
    collectorSource.depletionCoefficient = newValue;
    collectorSource.updateTemperatureParams();
  
    // The limiter uses gains as g/(1+g) after a reset, so a gain of 99 gives 0.99, and it divides
    // the junction voltage by the thresholds in refreshChanged.
    limiter.gain0 = model.saturationCurrent.numericValue;
    limiter.gain1 = model.forwardEmission.numericValue;
    limiter.threshold0 = model.forwardGain.numericValue;
    limiter.threshold1 = model.reverseGain.numericValue;
    
    newValue = model.reverseEmission.numericValue;
    emitterSource.baseSaturationCurrent = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.baseSaturationCurrent = newValue;
    collectorSource.updateTemperatureParams();

    newValue = model.earlyVoltage.numericValue;
    emitterSource.emissionCoefficient = newValue;
    emitterSource.updateTemperatureParams();

    newValue = model.forwardKnee.numericValue;
    collectorSource.emissionCoefficient = newValue;
    collectorSource.updateTemperatureParams();

    // These two assignments get no updateTemperatureParams call of their own; the later calls in
    // this method still run after them.
    emitterSource.transitTime = model.reverseCapacitance.numericValue;
    collectorSource.transitTime = model.capacitancePotential.numericValue;

    Quantity q;
    // Optional model parameters fall back to defaults when absent from the map: EG 1.11, XTI 3.0
    // and TNOM the solver's nominal temperature.
    q = model.parameters.get("EG");
    newValue = (q != null ? q.numericValue : 1.11);
    emitterSource.bandGapEnergy = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.bandGapEnergy = newValue;
    collectorSource.updateTemperatureParams();
    
    q = model.parameters.get("XTI");
    newValue = (q != null ? q.numericValue : 3.0);
    emitterSource.saturationTempExponent = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.saturationTempExponent = newValue;
    collectorSource.updateTemperatureParams();
        
    q = model.parameters.get("TNOM");
    newValue = (q != null ? q.numericValue : SimulatorService.instance.solverOptions.nominalTemperature);
    emitterSource.nominalTemperature = newValue;
    emitterSource.updateTemperatureParams();
    collectorSource.nominalTemperature = newValue;
    collectorSource.updateTemperatureParams();

    // Both sources share the device's temperature expression; getSourceName writes it as temp=
    // when emitterSource reports one.
    Quantity tempExpression = value.tempValue;
    emitterSource.temperatureParameter = tempExpression;
    emitterSource.updateTemperatureParams();
    collectorSource.temperatureParameter = tempExpression;
    collectorSource.updateTemperatureParams();

    hasTemperaturePin = value.hasTemperaturePin.enabled;

    boolean substratePin = hasSubstratePin();
    // setSubstratePin is called only when the stored flag differs from hasSubstratePin.
    if (substratePin != value.hasSubstratePin.enabled)
      setSubstratePin(value.hasSubstratePin.enabled);
  }
  
  abstract public boolean hasSubstratePin();
  abstract public void setSubstratePin(boolean substratePin);
  
  /**
   * Each field is matched by index: whichever original child a field references, the copy's field
   * takes the entry at the same index in c.children.
   */
  public Object clone()
  {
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
      if (children[i] == emitterShunt)
        c.emitterShunt = (Resistor) c.children[i];
      if (children[i] == collectorShunt)
        c.collectorShunt = (Resistor) c.children[i];
      
      if (children[i] == emitterCharge)
        c.emitterCharge = (Resistor) c.children[i];
      if (children[i] == baseCharge)
        c.baseCharge = (Resistor) c.children[i];
      if (children[i] == collectorCharge)
        c.collectorCharge = (Resistor) c.children[i];
      
      if (children[i] == limiter)
      {
        c.limiter = (BjtLimiter) c.children[i];
        // The copied limiter is pointed at the copy, so its commit and setRange drive the copy's
        // controlled sources.
        c.limiter.bjt = c;
      }
    }
    
    // the sources are rewired once the copied capacitors are known
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] == emitterSource)
      {
        c.emitterSource = (ShockleyDiodeModel) c.children[i];
        c.emitterSource.solverCallbackCapacitor = c.emitterBranch;
      }
      
      if (children[i] == collectorSource)
      {
        c.collectorSource = (ShockleyDiodeModel) c.children[i];
        c.collectorSource.solverCallbackCapacitor = c.collectorBranch;
      }
    }
    
    return c;
  }
  
  public void setRange(double start, double length)
  {
    // gmin is a conductance and its reciprocal becomes the shunt resistance, so 1e-12 gives 1e12,
    // while a gmin of 0 maps to positive infinity.
    double r = SimulatorService.instance.solverOptions.gmin;
    double c = (r == 0 ? Double.POSITIVE_INFINITY : 1/r);
    emitterShunt.setResistance(c);
    collectorShunt.setResistance(c);
  }

  public String getFileName()
  {
    // The SPICE name for prefix Q, then bf and the limiter's gain0, which loadParameters takes
    // from the model's saturationCurrent value.
    return spiceName("Q") + " bf " + limiter.gain0;
  }
  
  public String getSourceName()
  {
    // One generated id is used by both the instance line and the .model line, so the two refer to
    // the same card.
    String modelId = Element2.nextName();

    // The name is followed by pins 1 to 3, then pin 4 with hasSubstratePin, or node 0 when only a
    // temperature pin exists. Pin 5 is added when hasTemperaturePin is set.
    String terminals = spiceName("Q") + " " +
    getPinSignal(1).node.netName + " " +
    getPinSignal(2).node.netName + " " +
    getPinSignal(3).node.netName + (hasSubstratePin() ? PaintUtil.newBuilder(" ").append(getPinSignal(4).node.netName).toString() : 
      hasTemperaturePin ? " 0" : "") + (hasTemperaturePin ? PaintUtil.newBuilder(" ").append(getPinSignal(5).node.netName).toString() : "") + " Q";
    
    // area= is written only when the area differs from 1 and temp= only when emitterSource has a
    // temperature expression, and the instance line ends with OFF. The model type follows from
    // whether this is an NpnBjt.
    return PaintUtil.appendTail(PaintUtil.appendPair(new StringBuilder().append(terminals).append(modelId)
        .append(temperature == 1 ? "" : PaintUtil.newBuilder(" area=").append(temperature).toString()),
        emitterSource.hasTemperatureExpression() ? 
            PaintUtil.newBuilder(" temp=").append(emitterSource.temperatureParameter.format(simulator)).toString() : "",
        " OFF\n"), ".model Q", modelId).append(this instanceof NpnBjt ? " NPN" : " PNP")
        .append(getModelCard().toSpiceString()).toString();
  }
  
  public boolean isAnalog() { return true; }
  
  public String getType() { return "Q"; }
  
  /**
   * With a temperature pin and no substrate pin, extraTerminals {1, 2, 3, 5} skips pin 4, matching
   * the node 0 that getSourceName writes in its place.
   */
  public int[] getPinIndexes()
  {
    // The pin count follows both hasTemperaturePin and hasSubstratePin.
    if (hasTemperaturePin)
      return hasSubstratePin() ? Element2.PINS_5 : extraTerminals;

    // Without a temperature pin, the substrate flag alone picks four pins or three.
    return hasSubstratePin() ? Element2.PINS_4 : Element2.PINS_3;
  }
}
