/*
 * Holds the four parameters of a switch model card and registers them as properties. The
 * descriptors store no values themselves. Each one reads and writes the matching field on the
 * model that fromComponent finds on the given part.
 */
package circuit.element;

public class SwitchModel extends ModelCard {
	
	public Quantity thresholdParam, hysteresisParam, onResistanceParam, offResistanceParam;

	/**
	 * Assumes the part is a ModelElement whose model is a SwitchModel; any other part fails the
	 * cast.
	 */
	public static SwitchModel fromComponent(Part part) { return (SwitchModel) ((ModelElement) part).getModel(); }
	
	/**
	 * isVoltage picks the keys, units and descriptions: VT and VH in volts when true, IT and IH in
	 * amperes otherwise. In both cases RON defaults to 1 Ω and ROFF to infinity.
	 */
	public static void addSwitchProperties(PropertyRegistry descrs, boolean isVoltage) {
		ElementProperty prop;
		prop = new DoubleDefaultProperty(isVoltage ? "VT" : "IT", isVoltage ? "V" : "A", 0, isVoltage ? "threshold voltage" : "threshold current") {
			public Quantity getValue(Part e) { return SwitchModel.fromComponent(e).thresholdParam; }
			public void setValue(Part e, Quantity v) { SwitchModel.fromComponent(e).thresholdParam = v; }
		};
		descrs.register(prop);
		prop = new DoubleDefaultProperty(isVoltage ? "VH" : "IH", isVoltage ? "V" : "A", 0, isVoltage ? "hysteresis voltage" : "hysteresis current") {
			public Quantity getValue(Part e) { return SwitchModel.fromComponent(e).hysteresisParam; }
			public void setValue(Part e, Quantity v) { SwitchModel.fromComponent(e).hysteresisParam = v; }
		};
		descrs.register(prop);
		prop = new DoubleDefaultProperty("RON", "Ω", 1, "on resistance") {
			public Quantity getValue(Part e) { return SwitchModel.fromComponent(e).onResistanceParam; }
			public void setValue(Part e, Quantity v) { SwitchModel.fromComponent(e).onResistanceParam = v; }
		};
		descrs.register(prop);
		prop = new DoubleDefaultProperty("ROFF", "Ω", Double.POSITIVE_INFINITY, "off resistance") {
			public Quantity getValue(Part e) { return SwitchModel.fromComponent(e).offResistanceParam; }
			public void setValue(Part e, Quantity v) { SwitchModel.fromComponent(e).offResistanceParam = v; }
		};
		descrs.register(prop);
	}

}
