/*
 * Declares the shared property descriptors for bipolar transistors. The two pin flags and the area
 * are stored on the part itself. The gain, early voltage, saturation current, resistance,
 * capacitance and transit-time parameters are registered through property classes that read and
 * write a BjtModel. initialize gives each instance a fresh BjtModel, and createProperties builds a
 * registry from the inherited descriptors plus these. The area descriptor is created inside
 * createProperties, so getAreaProp returns null until that method has run at least once.
 */
package circuit.element;

public abstract class BipolarTransistor extends TemperatureModel {
	public Quantity area;
	
	public static BooleanProperty hasSubstratePinProp, hasTemperaturePinProp;
	public static ComponentProperty areaProp;
	
	public BooleanValue hasSubstratePin;
	public BooleanValue hasTemperaturePin;

	static {
		// The pin flags are built once when the class loads and are shared by every transistor.
		// Their getters and setters cast the part, so they must only be given BipolarTransistor
		// instances.
		hasSubstratePinProp = new BooleanProperty("HasSubstratePin", false, "false", "true", "has substrate pin") {
			public BooleanValue getFlag(Part e) { return ((BipolarTransistor) e).hasSubstratePin; }
			public void setFlag(Part e, BooleanValue v) { ((BipolarTransistor) e).hasSubstratePin = v; }
		};
		hasTemperaturePinProp = new BooleanProperty("HasTemperaturePin", false, "false", "true", "has temperature pin") {
			public BooleanValue getFlag(Part e) { return ((BipolarTransistor) e).hasTemperaturePin; }
			public void setFlag(Part e, BooleanValue v) { ((BipolarTransistor) e).hasTemperaturePin = v; }
		};
	}

	@Override
	public void initialize() {
		// Assigns a new BjtModel to the inherited model field each time it runs.
		model = new BjtModel();
	}
	
	public static ComponentProperty getAreaProp() { return areaProp; }
	public static BooleanProperty getHasSubstratePinProp() { return hasSubstratePinProp; }
	public static BooleanProperty getHasTemperaturePinProp() { return hasTemperaturePinProp; }

	@Override
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
			// The inherited descriptors are added before the transistor's own ones.
			addDescriptors(this);
			register(hasSubstratePinProp);
			register(hasTemperaturePinProp);
			// areaProp is reassigned on every call, so the static field refers to the descriptor
			// from the latest registry.
			register(areaProp = new ComponentProperty("Area", "", "1", "area") {
				public Quantity getValue(Part e) { return ((BipolarTransistor) e).area; }
				public void setValue(Part e, Quantity v) { ((BipolarTransistor) e).area = v; }
			});
			// Each remaining parameter takes a key, unit, default value and description, in that
			// order.
			register(new BjtCurrentParam("BF", "", 100, "forward current gain"));
			register(new SecondaryModelProperty("BR", "", 1, "reverse current gain"));
			register(new ModelValueProperty("VAF", "V", Double.POSITIVE_INFINITY, "forward early voltage"));
			register(new NodeParamG("VAR", "V", Double.POSITIVE_INFINITY, "reverse early voltage"));
			register(new NodeParamH("IS", "A", 1e-16, "saturation current"));
			register(new DoubleParameter("NF", "", 1, "forward emission coefficient"));
			register(new ModelRealParamJ("NR", "", 1, "reverse emission coefficient"));
			// The three terminal resistances come from static descriptors on BjtModel rather than
			// new instances.
			register(BjtModel.RB_PROPERTY);
			register(BjtModel.RE_PROPERTY);
			register(BjtModel.RC_PROPERTY);
			register(new JunctionCapacitanceParam("CJE", "F", 0, "base-emitter zero bias junction capacitance"));
			register(new JunctionPotentialParam("CJC", "F", 0, "base-collector zero bias junction capacitance"));
			register(new GradingCoefficientParam("VJE", "V", 0.75, "base-emitter built in potential"));
			register(new ModelParamQElement("VJC", "V", 0.75, "base-collector built in potential"));
			register(new ModelParamRElement("MJE", "", 0.33, "base-emitter capacitance exponent"));
			register(new ModelParamSElement("MJC", "", 0.33, "base-collector capacitance exponent"));
			register(new ModelParamTElement("TF", "S", 0, "forward transit time"));
			register(new ModelSetting("TR", "S", 0, "reverse transit time"));
		}};
	}

}
