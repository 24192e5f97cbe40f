/*
 * Base circuit element that keeps per-pin state in arrays indexed by pin number. An accessor that
 * touches a pin past the end grows the array to pin*2+2 slots. setSignal links each pin to a
 * solver net and records that net's node as the pin meter, and voltages, currents and probes are
 * read back from it. Most lifecycle calls (reset, select, deselect, rotate, setFlipped,
 * setPosition, setScale2, setState) run a local hook and then recurse into children. Property
 * changes swap the Part and, when the element is locked, queue invalidate on the simulator
 * service.
 */
package app.automaton;

import app.tasks.TextUtil;
import app.circuit.element.IntegratingMeter;
import app.circuit.element.Measurable;
import app.circuit.element.Voltmeter;
import app.circuit.editor.CircuitState;
import circuit.element.ChoiceParam;
import circuit.element.ElementProperty;
import circuit.element.ModelCard;
import circuit.element.ModelElement;
import circuit.element.DoubleDefaultProperty;
import circuit.element.Part;
import circuit.element.ScopeProbe;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.GroupedExpression;
import app.expr.NumberLiteral;
import app.matrix.Complex;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Element2 implements CircuitElement, Cloneable
{

/**
 * Shared arrays returned by getPinIndexes overrides, with pins numbered from 1. Every instance
 * shares them, so callers must not write into them.
 */
public static final int[] PINS_1=new int[]{1};
public static final int[] PINS_2=new int[]{1, 2};
public static final int[] PINS_3=new int[]{1, 2, 3};
public static final int[] PINS_4=new int[]{1, 2, 3, 4};
public static final int[] PINS_5=new int[]{1, 2, 3, 4, 5};
public static final int[] PINS_6=new int[]{1, 2, 3, 4, 5, 6};
public static final int[] PINS_7=new int[]{1, 2, 3, 4, 5, 6, 7};
public static final int[] PINS_8=new int[]{1, 2, 3, 4, 5, 6, 7, 8};
public static final int[] PINS_9=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
public static final int[] PINS_10=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
public static final int[] PINS_11=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
public static final int[] PINS_12=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
public static final int[] PINS_13=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
public static final int[] PINS_14=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
public static final int[] PINS_15=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
public static final int[] PINS_16=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
public static final int[] PINS_17=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
public static final int[] PINS_18=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
public static final int[] PINS_20=new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

public static final int[] NO_PINS=new int[0];
public static final int[] PIN_ONE=new int[]{1};
public static final int[] PIN_TWO=new int[]{2};
public static final int[] PIN_THREE=new int[]{3};
public static final int[] PIN_FOUR=new int[]{4};

/**
 * Indexed by wire in getPinMap. Wire 1 maps to pin 2, wire 2 maps to pin 1, and wire 0 gives null.
 * Any other index throws ArrayIndexOutOfBoundsException.
 */
public static final int[][] PIN_GROUPS=new int[][]{
	null,
	PIN_TWO,
	PIN_ONE,
};

/**
 * Static counter shared by all instances and advanced by nextName.
 */
public static int id;
/**
 * Per-pin flags read by isPinConnected and written by setPinState.
 */
public boolean[] pinOverrides=new boolean[0];
/**
 * Reported by isLocked and written by setEnabled. setProperties queues invalidate only while this
 * is true.
 */
public boolean selected;
/**
 * Backs isVisible and setVisible.
 */
public boolean enabled;
/**
 * Backs isHidden and setSelectedFlag.
 */
public boolean hidden;
/**
 * Per-pin flags read by isPinActive and written by setPinFlag.
 */
public boolean[] pinFlags=new boolean[0];
/**
 * Backs isEnabled and setHighlighted, and starts true.
 */
public boolean visible=true;

public List<CircuitElement> children=new ArrayList<CircuitElement>();
public String helpText="";
public String displayName="";
/**
 * Once-only guard for recalculate and setCoordinates. setMoving writes it directly.
 */
public boolean initialized;
public CircuitSolver.Net[] pins=new CircuitSolver.Net[0];

/**
 * Current property Part. lastNode holds the Part whose parameters were last loaded, so invalidate
 * reloads only after a change.
 */
public Part node;

public Part lastNode;
/**
 * Starts empty. Whenever it grows, the new slots are filled with CachedCurrent objects.
 */
public CachedCurrent[] pinInfos=new CachedCurrent[0];
public CircuitState simulator;
public String units;
public IntegratingMeter[] pinWrappers=new IntegratingMeter[0];
public long timestamp;
public String value;
public CircuitSolver.Node[] pinValues=new CircuitSolver.Node[0];
public Voltmeter[] pinMappings=new Voltmeter[0];
public String label;

@Override public double getMatrixValue(int row,int cellIndex)
{
return 0;
}

@Override
public void setPinFlag(int n,boolean val)
{
// Growth to n*2+2 means that setting pin 3 on an empty array gives 8 slots, so nearby pins need no
// further copy.
if(n>=pinFlags.length) pinFlags=Arrays.copyOf(pinFlags,n*2+2);
pinFlags[n]=val;
}

public Complex combineImpedance()
{
// Computes the pin 1 node phasor minus the pin 2 node phasor. A pin with no node counts as zero.
Complex zero=Complex.ZERO;
Complex y1=(getMeterAt(1)==null?zero:getMeterAt(1).phasor);
Complex y2=(getMeterAt(2)==null?zero:getMeterAt(2).phasor);
return y1.subtract(y2);
}

@Override public Object clone()
{
try
{
// Shallow copy that gets fresh, empty per-pin arrays, so it shares no nets, meters or probes with
// the source. Flag arrays are duplicated.
Element2 it=(Element2)super.clone();
it.pins=new CircuitSolver.Net[this.pins.length];
it.pinValues=new CircuitSolver.Node[this.pinValues.length];
it.pinWrappers=new IntegratingMeter[this.pinWrappers.length];
it.pinMappings=new Voltmeter[this.pinMappings.length];
it.pinInfos=new CachedCurrent[0];
it.pinFlags=this.pinFlags.clone();
it.pinOverrides=this.pinOverrides.clone();
// Disconnect old circuit
for(int pin: getPinIndexes())
{
it.setSignal(pin,null);
it.setMeterAt(pin,null);
}
// Copy property object
if(this.node!=null)
it.setProperties((Part)this.node.clone());
return (it);
}
catch(CloneNotSupportedException e)
{
// Cannot be reached, because the class implements Cloneable.
throw (new AssertionError());
}
}

public static String nextName()
{
// Returns G0, G1, and so on, in call order.
return "G"+(id++);
}

@Override public CircuitSolver.Node getMeterAt(int pin)
{
// Reading past the end grows the array instead of failing, so an unknown pin gives null.
if(pin>=pinValues.length)
{
 pinValues=Arrays.copyOf(pinValues,pin*2+2);
}
return (pinValues[pin]);
}

@Override public void setMeterAt(int pin,CircuitSolver.Node newValue)
{
if(pin>=pinValues.length)
{
  pinValues=Arrays.copyOf(pinValues,pin*2+2);
}
pinValues[pin]=newValue;
}

@Override public IntegratingMeter getPinGraphic(int pin)
{
if(pin>=pinWrappers.length)
{
 pinWrappers=Arrays.copyOf(pinWrappers,pin*2+2);
}
// Lazily creates one IntegratingMeter per pin and caches it, so repeated calls return the same
// object.
IntegratingMeter v=pinWrappers[pin];
if(v==null)
{
v=new IntegratingMeter(this,pin);
pinWrappers[pin]=v;
}
return (v);
}

@Override public CachedCurrent getPinPoint(int pin)
{
// Requires a non-null pinInfos. Grown slots are pre-filled, so the returned entry is never null.
if(this.pinInfos==null) throw (new AssertionError());
if(pin>=pinInfos.length)
  {
    CachedCurrent[] newInfos=Arrays.copyOf(pinInfos,pin*2+2);
    for(int i=pinInfos.length;i<newInfos.length;i++) newInfos[i]=new CachedCurrent();
    pinInfos=newInfos;
  }
return (pinInfos[pin]);
}

@Override public void setPinState(int pin,boolean on)
{
if(pin>=pinOverrides.length)
{
   pinOverrides=Arrays.copyOf(pinOverrides,pin*2+2);
}
pinOverrides[pin]=on;
}

@Override public CircuitSolver.Net getPinSignal(int pin)
{
if(pin>=pins.length)
{
pins=Arrays.copyOf(pins,pin*2+2);
}
return (pins[pin]);
}

@Override public void updatePin(int n,double current,long seed)
{
// Grows pinInfos the same way getPinPoint does before storing, so the entry for pin n exists.
if(n>=pinInfos.length)
{
CachedCurrent[] newInfos=Arrays.copyOf(pinInfos,n*2+2);
for(int i=pinInfos.length;i<newInfos.length;i++) newInfos[i]=new CachedCurrent();
this.pinInfos=newInfos;
}
pinInfos[n].current=current;
pinInfos[n].timestamp=seed;
}

@Override public boolean isSelected()
{
return (false);
}

@Override public boolean isEnabled()
{
return visible;
}

@Override public String toString()
{
// Goes through getLabel, so the result reflects the designator and hierarchy when they are set.
return (this.getClass().getSimpleName()+":"+getLabel()+":"+super.toString());
}

/**
 * Determine label to use.
 */
@Override public String getLabel()
{
// Example: designator "R1" inside a sub-circuit state gives the hierarchical name plus "$R1", and
// at top level (no parentState) it gives just "R1". With no Part, no simulator or an empty
// designator, displayName is returned.
Part node=this.node;
// Prefer the designator from the schematic when one is set
if(node!=null&&simulator!=null&&!node.referenceDesignator.displayText.equals(""))
{
String name=node.referenceDesignator.displayText;
if(simulator.parentState==null) return (name);
return (simulator.getHierarchicalName()+"$"+name);
}
return (this.displayName);
}

public ModelCard getModelCard()
{
// Reads lastNode, so it reflects the Part last loaded by invalidate. That Part must be a
// ModelElement.
return ((ModelElement)lastNode).getModel();
}

@Override public double getSpeed()
{
return 0;
}

@Override public void commitChanges()
{
for(int pin: getPinIndexes())
{
IntegratingMeter wrapper=getPinGraphic(pin);
wrapper.commitChanges();
}
}

@Override public List<String> getNotes()
{
return (getPinNames());
}

@Override public void invalidate()
{
// Reloads parameters only when the Part has changed since the last load. A null node leaves
// lastNode unchanged.
if(node!=null&&node!=lastNode)
{
lastNode=node;
loadParameters();
}
}

@Override public boolean isFinished()
{
return false;
}

@Override public void recalculate()
{
// Does its work once until initialized is cleared. A meter is created only for a pin whose node
// has a non-linear load and whose bounds are not DIGITAL_INPUT.
if(initialized) return;
int[] ids=getPinIndexes();
for(int pin: ids)
{
// The array is grown directly, because calling getPinGraphic would create a meter for every pin.
if(pin>=pinWrappers.length)
{
 pinWrappers=Arrays.copyOf(pinWrappers,pin*2+2);
}
CircuitSolver.Node pvalue=getMeterAt(pin);
if(pvalue!=null&&pvalue.hasNonLinearLoad)
{
DigitalState state=getPinBounds(pin);
if(state!=DigitalState.DIGITAL_INPUT)
{
IntegratingMeter v=pinWrappers[pin];
if(v==null)
{
v=new IntegratingMeter(this,pin);
pinWrappers[pin]=v;
}
}
}
}
initialized=true;
}

@Override public Node findPart(String name)
{
// Depth-first search of the children that returns the first match. The element itself is not
// tested.
for(CircuitElement child: children)
{
Node p=child.findPart(name);
if(p!=null) return (p);
}
return (null);
}

@Override public void setMoving(boolean moving)
{
// Passing true makes recalculate and setCoordinates skip their work. Passing false lets them run
// again.
this.initialized=moving;
}

@Override public List<CircuitElement> getChildren()
{
return children;
}

public void loadParameters()
{
}

@Override public int[] getPinIndexes()
{
// Default is a two-pin element.
return PINS_2;
}

public boolean isConnected(int i,int i1)
{
return false;
}

@Override public void setProperties(Part e)
{
if(this.node!=e)
{
this.node=e;
// Replacing the Part updates only the field. invalidate is queued on the service's pendingOps only
// when the element is locked and a service instance exists; otherwise loading waits for a direct
// invalidate call.
SimulatorService service=SimulatorService.instance; if(!isLocked()||service==null) return;
service.pendingOps.offer(this::invalidate);
}
}

public void setProperty(ElementProperty property,double number)
{
String text;
// NaN becomes an empty string, and other numbers are printed, so 2.5 becomes "2.5". The edit is
// made on a clone of node, which must be non-null. setProperties then sees a different object and
// installs it.
if(Double.isNaN(number))
{
text="";
}
else
{
text=Double.toString(number);
}
Part copy=(Part)node.clone();
// For DoubleDefaultProperty the copy must be a ModelElement, because the value is written through
// setPropertyValue.
if(property instanceof DoubleDefaultProperty)
{
((ModelElement)copy).setPropertyValue(property,text);
}
else
{
property.apply(copy,text);
}
setProperties(copy);
}

public String formatExpression(Expression expression) throws EvalException
{
// Simplifies against the simulator. Grouped expressions keep their text, numeric literals are
// printed as a double, and anything else is wrapped in braces, for example {a*b}.
Expression simplified=expression.simplify(simulator);
if(simplified instanceof GroupedExpression) return (simplified.getText());
if(simplified instanceof NumberLiteral) return (Double.toString(simplified.evaluate(simulator)));
return ("{"+simplified.getText()+"}");
}

public void applyPower(boolean on) throws SimulationError
{
}

@Override public void setFlipped(boolean on) throws SimulationError
{
// The hook runs on this element before its children.
applyPower(on);
for(CircuitElement child: children)
{
child.setFlipped(on);
}
}

@Override public boolean isValid() throws SimulationError
{
// Returns true as soon as any child is valid. checkLocalState is reached only when no child is
// valid.
for(CircuitElement child: children)
{
if(child.isValid()) return (true);
}
return checkLocalState();
}

public boolean checkLocalState() throws SimulationError
{
return false;
}

@Override public double getPinVoltage(int pin)
{
// Returns the pin meter's average and creates an empty meter if none exists yet.
IntegratingMeter wrapper=getPinGraphic(pin);
return (wrapper.average);
}

@Override public void setScale2(double dt) throws SimulationError
{
// A NetworkPort steps itself first. Then every child receives the same dt.
if(this instanceof NetworkPort)
{
((NetworkPort)this).step(dt);
}
for(CircuitElement child: children)
{
child.setScale2(dt);
}
}

/**
 * Voltage difference between two pins
 */
@Override public double getPinEnergy(int from,int to)
{
// Pins with no node count as 0 V. For example, 5 V on from with no node on to gives 5.
CircuitSolver.Node meter1=getMeterAt(from);
double v1=(meter1==null?0:meter1.voltage);

CircuitSolver.Node meter2=getMeterAt(to);
double v2=(meter2==null?0:meter2.voltage);

return v1-v2;
}

@Override public void setUnit(String label)
{
this.units=label;
}

@Override public void notifyListeners()
{
}

@Override public void setRange(double percent,double y)
throws SimulationError,SolverException
{
}

@Override public void setPosition(double percent,double y)
throws SimulationError,SolverException
{
// The local setRange hook runs before the same values pass to every child.
setRange(percent,y);
for(CircuitElement child: children)
{
child.setPosition(percent,y);
}
}

@Override public String getUnits()
{
return units;
}

@Override public void setName(String v)
{
this.value=v;
}

@Override public String getValue()
{
return value;
}

@Override public long getTimestamp()
{
return (timestamp);
}

@Override public Measurable getPinLabelGraphic(int pin)
{
return getPinGraphic(pin);
}

@Override public CircuitState getValueType()
{
return this.simulator;
}

@Override public void setState(CircuitState simulator)
{
this.simulator=simulator;
for(CircuitElement child: children)
{
child.setState(simulator);
}
}

@Override public int[] getPinMap(int wire)
{
// Wire values outside 0 to 2 throw.
return PIN_GROUPS[wire];
}

@Override public boolean isPinOpen(int i)
{
// A pin counts as open only when getPinBounds reports DIGITAL_INPUT.
return (getPinBounds(i)==DigitalState.DIGITAL_INPUT);
}

public void onPrepare()
{
}

@Override public double getPinResistance(int pin)
{
// Returns the pin meter's phaseAccum and creates the meter if needed.
IntegratingMeter wrapper=getPinGraphic(pin);
return (wrapper.phaseAccum);
}

@Override public void reset()
{
// onPrepare runs for this element before its children are reset.
onPrepare();
for(CircuitElement child: children)
{
child.reset();
}
}

@Override public void setLabelText(String v)
{
this.helpText=v;
}

@Override public boolean isPinActive(int n)
{
// Unset pins read as false, and the array grows on read.
if(n>=pinFlags.length)
{
pinFlags=Arrays.copyOf(pinFlags,n*2+2);
}
return (pinFlags[n]);
}

public void stampDc() throws EvalException
{
}

@Override public void select() throws EvalException
{
// The local stamp runs first. An EvalException stops the recursion at the first failure.
stampDc();
for(CircuitElement child: children)
{
child.select();
}
}

@Override public void setSeed(long seed)
{
this.timestamp=seed;
}

@Override public void setSignal(int pin,CircuitSolver.Net signal)
{
// Keeps pins and pinValues in step. The meter becomes the net's node, or null when the net is
// cleared.
if(pin>=pins.length)
{
   pins=Arrays.copyOf(pins,pin*2+2);
}
pins[pin]=signal;
setMeterAt(pin,signal==null?null:signal.node);
}

@Override public void setCoordinates(double x1,double y1,double x2)
{
// Only Component elements accumulate. Each pin's signed value is added to its existing meter, and
// pins without a meter are skipped, so recalculate decides which pins are tracked. initialized is
// set even when nothing was accumulated.
if(initialized) return;
if(this instanceof Component)
{
Component signal=(Component)this;
for(int pin: getPinIndexes())
{
double current=signal.getSignedValue(pin);
if(pinWrappers.length==0) continue;
IntegratingMeter v=pinWrappers[pin];
if(v==null) continue;
v.accumulate(current,x1,y1,x2);
}
}
initialized=true;
}

@Override public void clearHistory()
{
if(this instanceof Component)
{
// Pushes each pin's complex value into its meter, creating the meter when a pin lacks one.
for(int pin: getPinIndexes())
{
getPinGraphic(pin).applyCharge(((Component)this).getComplexValueAt(pin));
}
}
}

@Override public DigitalState getPinBounds(int i)
{
return (DigitalState.ANALOG);
}

@Override public void setSelectedFlag(boolean v)
{
this.hidden=v;
}

@Override public boolean isHidden()
{
return this.hidden;
}

/**
 * Pauses output to a device (such as sound) while the run is paused; resume restores it.
 */
public void suspend()
{
}

public void resume()
{
}

/**
 * Whether the element's own branch is non-linear for the solver. Elements are linear unless they
 * say otherwise.
 */
public boolean isNonlinear()
{
return false;
}

public double getResistance(int pin,int x)
{
return 0;
}

@Override public double getCurrent(int pin,int x)
{
return 0;
}

@Override public void setVisible(boolean visible)
{
this.enabled=visible;
}

@Override public boolean isVisible()
{
return this.enabled;
}

@Override public String getText()
{
    return (this.helpText);
}

@Override public void setDescription(String name)
{
TextUtil.check(name!=null);
this.displayName=name;
}

/**
 * Prefixes the display name with the label unless it already starts with it.
 */
public String spiceName(String label)
{
if(this.displayName==null)
{
new AssertionError();
}
if(label == null)
{
new AssertionError();
}
// Stores label as a side effect. For example, label "R" with displayName "1" gives "R1", and
// displayName "R1" is returned unchanged.
this.label=label;
if(this.displayName.startsWith(label)) return (this.displayName);
return (label+this.displayName);
}

@Override public Part getProperties()
{
return (this.node);
}

@Override public String getSourceName() throws EvalException
{
return (null);
}

@Override public String getSourceText() throws EvalException
{
return (null);
}

public double getVoltage(int pin)
{
CircuitSolver.Node pvalue=getMeterAt(pin);
return (pvalue==null?0:pvalue.voltage);
}

@Override public String getComment()
{
// Reuses the label stored by the last spiceName call.
return spiceName(label);
}

@Override public double getTransferGain(int x,int y)
{
// Unconnected pairs give positive infinity. The base isConnected returns false, so a subclass must
// override it to get the resistance.
return (isConnected(x,y)?getResistance(x,y):Double.POSITIVE_INFINITY);
}

@Override public String getPinName(int pin)
{
    // Pins are 1-based, so pin 1 reads names.get(0). Pins beyond the list fall back to the number
    // as text, such as "5". Requires a non-null node.
    List<String> names=node.pinMapNames;
    return (pin<=names.size()?names.get(pin-1):""+pin);
}

@Override public List<String> getPinNames()
{
return new ArrayList<String>();
}

@Override public boolean isLocked()
{
return this.selected;
}

@Override public String getLocalizedName() throws EvalException
{
return getSourceName();
}

@Override public void step()
{
// Drops the cached current probes so that getPinModel rebuilds them.
pinMappings=new Voltmeter[0];
}

@Override public boolean isPinConnected(int n)
{
// Unset pins read as false, and the array grows on read.
if(n>=pinOverrides.length) pinOverrides=Arrays.copyOf(pinOverrides,n*2+2);
return (pinOverrides[n]);
}

@Override public void rotate()
{
// This element is refreshed before its children rotate.
invalidate();
for(CircuitElement e: children)
{
e.rotate();
}
}

@Override public void stop()
{
}

@Override public void start(boolean local) throws SimulationError
{
}

@Override public String getFileName() throws EvalException
{
return (null);
}

@Override public void deselect()
{
// This element stops before its children are deselected.
stop();
for(CircuitElement child: children)
{
child.deselect();
}
}

@Override public Voltmeter getPinModel(int pin)
{
// Builds and caches one current-clamp probe per pin, with units A and a name such as I(R1, 2).
// Every call re-points its meter at the pin's current node, so the probe follows reconnections.
if(pin>=pinMappings.length)
   {
    pinMappings=Arrays.copyOf(pinMappings,pin*2+2);
   }
Voltmeter meter=pinMappings[pin];
if(meter==null)
{
meter=new Voltmeter();
ScopeProbe probe=new ScopeProbe();
ChoiceParam mode=ScopeProbe.CURRENT_CLAMP;
mode.apply(probe,mode.defaultValue);
ScopeProbe.UNITS.apply(probe,"A");
String name="I("+node.referenceDesignator.displayText+", "+getPinName(pin)+")";
probe.setReferenceDesignator(name);
probe.equation.apply(probe,name);
meter.setProperties(probe);
meter.showNodeName=true;
pinMappings[pin]=meter;
}
CircuitSolver.Net pstate=getPinSignal(pin);
meter.setMeterAt(1,pstate==null?null:pstate.node);
return meter;
}

@Override public void setHighlighted(boolean v)
{
this.visible=v;
}

public double getPinOutputValue(int pin)
{
// Returns the node's nextVoltage, or 0 when the pin has no net or no node.
CircuitSolver.Net state=getPinSignal(pin);
if(state==null) return 0;
CircuitSolver.Node info=state.node;
if(info==null) return 0;
return (info.nextVoltage);
}

@Override public void setEnabled(boolean e)
{
this.selected=e;
}

@Override public void update()
{
}

/**
 * Inner class, so each instance is bound to an enclosing Element2.
 */
public class CachedCurrent
{
public double current;
public long timestamp;
}

/**
 * Values returned by getPinBounds. DIGITAL_INPUT marks a pin as open and stops recalculate from
 * creating a meter for it.
 */
public enum DigitalState
{
NONE,
ANALOG,
DIGITAL_INPUT,
DIGITAL_OUTPUT,
DIGITAL_TRISTATE,
SIGNAL_PROCESSING_OUTPUT
}


}
