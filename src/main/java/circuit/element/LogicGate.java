/*
 * Builds a logic gate's property registry: power and ground nets, gate type, inversion, input
 * count, a propagation-delay flag and delay values. The descriptors are created inside
 * createProperties and assigned to static fields, so those fields refer to whichever registry was
 * built last. The first call registers every delay property. Later calls consult
 * hasPropagationDelay and leave out the delays that a model-file flag makes irrelevant.
 */
package circuit.element;

import app.automaton.cell.LogicGate.LogicFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LogicGate extends PowerGroundComponent {

	public static IntegerParam numberOfInputsProp;
	public static ChoiceParam gateTypeProp;
	public static BooleanProperty hasPropagationDelayProp, invertedProp;
	public static ComponentProperty propagationDelayProp, riseDelayProp, fallDelayProp;
	
	public int numberOfInputs;
	public BooleanValue inverted, hasPropagationDelay;
	public StringAttributeValue gateType;
	public LogicFunction gateFunction;
	public Quantity propagationDelay, riseDelay, fallDelay;
	
	/**
	 * Set at the end of the first createProperties call; until then hasPropagationDelay is not
	 * read.
	 */
	public boolean initialized;
	
	@Override
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
			addPowerGroundNets(this);
			register(gateTypeProp = new ChoiceParam("GateType", "AND", "gate type") {
				public StringAttributeValue getValueObject(Part e) { return ((LogicGate) e).gateType; }
				public void setValueObject(Part e, StringAttributeValue v) {
					LogicGate gate = (LogicGate) e;
					gate.gateType = v;
					LogicFunction func;
					// Matching ignores letter case. Any other text is still stored in gateType but
					// leaves gateFunction unchanged.
					switch (v.displayText.toUpperCase(Locale.ENGLISH)) {
					case "AND": func = LogicFunction.AND; break;
					case "OR": func = LogicFunction.OR; break;
					case "XOR": func = LogicFunction.XOR; break;
					default: func = null; break;
					}
					if (func != null)
						gate.gateFunction = func;
				}
				public List<String> getOptions(Part e) {
					return Arrays.asList("AND", "OR", "XOR");
				}
			});
			register(invertedProp = new BooleanProperty("IsInverted", false, "false", "true", "is inverted") {
				public BooleanValue getFlag(Part e) { return ((LogicGate) e).inverted; }
				public void setFlag(Part e, BooleanValue v) { ((LogicGate) e).inverted = v; }
			});
			numberOfInputsProp = new IntegerParam("NumberOfInputs", 1, "Number of Inputs") {
				public int getValue(Part e) { return ((LogicGate) e).numberOfInputs; }
				public void setValue(Part e, int v) {
					// Counts outside 1 to 16 are rejected with NumberFormatException, matching the
					// bounds set on the descriptor just after.
					if (v < 1 || v > 16)
						throw new NumberFormatException();
					((LogicGate) e).numberOfInputs = v;
				}
			};
			numberOfInputsProp.minValue = 1;
			numberOfInputsProp.maxValue = 16;
			register(numberOfInputsProp);
			register(hasPropagationDelayProp = new BooleanProperty("HasPropagationDelay", false, "false", "true", "has propagation delay") {
				public BooleanValue getFlag(Part e) { return ((LogicGate) e).hasPropagationDelay; }
				public void setFlag(Part e, BooleanValue v) { ((LogicGate) e).hasPropagationDelay = v; }
			});
			// The single delay is left out only when the flag comes from a model file and is
			// disabled.
			if (initialized && hasPropagationDelay.usesModelFile() && !hasPropagationDelay.enabled) {}
			else register(propagationDelayProp = new ComponentProperty("PropagationDelay", "s", 0.0) {
				public Quantity getValue(Part e) { return ((LogicGate) e).propagationDelay; }
				public void setValue(Part e, Quantity v) { ((LogicGate) e).propagationDelay = v; }
			});
			// Rise and fall delays are left out only when the flag comes from a model file and is
			// enabled. In that model-file case, a later call shows either the single delay or the
			// pair, never both.
			if (initialized && hasPropagationDelay.usesModelFile() && hasPropagationDelay.enabled) {}
			else {
				register(riseDelayProp = new ComponentProperty("RiseDelay", "s", 1e-9) {
					public Quantity getValue(Part e) { return ((LogicGate) e).riseDelay; }
					public void setValue(Part e, Quantity v) { ((LogicGate) e).riseDelay = v; }
				});
				register(fallDelayProp = new ComponentProperty("FallDelay", "s", 1e-9) {
					public Quantity getValue(Part e) { return ((LogicGate) e).fallDelay; }
					public void setValue(Part e, Quantity v) { ((LogicGate) e).fallDelay = v; }
				});
			}
			initialized = true;
		}};
	}
	
	

}
