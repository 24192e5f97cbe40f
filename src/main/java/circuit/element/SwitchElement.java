/*
 * Base for switch elements, holding the switched state, legend, on and off resistance and a throw
 * count. defineSwitchProperties adds the standard properties and then four adapters for these
 * fields to a given registry. Each adapter is also stored in a static field, so subclasses can
 * share one definition routine.
 */
package circuit.element;

public abstract class SwitchElement extends Part {
	public static BooleanProperty isSwitchedProperty;
	public static ChoiceParam legendProperty;
	public static ComponentProperty onResistanceProperty;
	public static ComponentProperty offResistanceProperty;
	/**
	 * Each instance starts with its own unswitched default whose text is "false".
	 */
	public BooleanValue defaultSwitched = new BooleanValue(false, new StringAttributeValue("false"));
	/**
	 * Starts at 1 and is not changed by any code here.
	 */
	public int throwCount = 1;

	public BooleanValue switchedState;
	public StringAttributeValue legend;
	public Quantity onResistance;
	public Quantity offResistance;

	/**
	 * Reassigns the four static adapter fields on every call, so they refer to the adapters in the
	 * most recently filled registry.
	 */
	public static void defineSwitchProperties(PropertyRegistry registry) {
		addStandardProperties(registry);
		
		BooleanProperty isSwitchedProperty = SwitchElement.isSwitchedProperty = new BooleanProperty("IsSwitched", false, "false", "true", "is switched") {

			@Override
			public BooleanValue getFlag(Part part) {
				return ((SwitchElement) part).switchedState;
			}

			@Override
			public void setFlag(Part part, BooleanValue x) {
				((SwitchElement) part).switchedState = x;
			}
		};
		registry.properties.put(isSwitchedProperty.key, isSwitchedProperty);

		// On resistance defaults to 1e-3 Ω.
		ComponentProperty onResistanceProperty = SwitchElement.onResistanceProperty = new ComponentProperty("RON", "Ω", Double.valueOf(1E-3), "on resistance") {

			@Override
			public Quantity getValue(Part part) {
				return ((SwitchElement) part).onResistance;
			}

			@Override
			public void setValue(Part part, Quantity x) {
				((SwitchElement) part).onResistance = x;
			}
		};
		registry.properties.put(onResistanceProperty.key, onResistanceProperty);

		// Off resistance defaults to positive infinity, so an open switch passes no current unless
		// the value is edited.
		ComponentProperty offResistanceProperty = SwitchElement.offResistanceProperty = new ComponentProperty("ROFF", "Ω", Double.valueOf(Double.POSITIVE_INFINITY),
				"off resistance") {

			@Override
			public Quantity getValue(Part part) {
				return ((SwitchElement) part).offResistance;
			}

			@Override
			public void setValue(Part part, Quantity x) {
				((SwitchElement) part).offResistance = x;
			}
		};
		registry.properties.put(offResistanceProperty.key, offResistanceProperty);

		ChoiceParam legendProperty = SwitchElement.legendProperty = new ChoiceParam("Legend", "", "legend") {

			@Override
			public StringAttributeValue getValueObject(Part part) {
				return ((SwitchElement) part).legend;
			}

			@Override
			public void setValueObject(Part part, StringAttributeValue x) {
				((SwitchElement) part).legend = x;
			}
		};
		registry.properties.put(legendProperty.key, legendProperty);
	}

}
