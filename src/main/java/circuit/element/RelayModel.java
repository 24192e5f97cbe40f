package circuit.element;

/**
 * Relay: a coil with its resistance, inductance and operating voltage, driving one to four
 * double-throw poles with their on and off resistances.
 */
public class RelayModel extends Part {
	public int polesValue;
	public Quantity coilResistanceValue;
	public Quantity coilInductanceValue;
	public Quantity coilOperatingVoltageValue;
	public Quantity ronValue;
	public Quantity roffValue;

	public static IntegerParam polesProperty;
	public static ComponentProperty coilResistanceProperty;
	public static ComponentProperty coilInductanceProperty;
	public static ComponentProperty ronProperty;
	public static ComponentProperty roffProperty;
	/**
	 * Created in a static initializer, so it exists before any relay builds its registry; the
	 * relay symbols set it by value.
	 */
	public static ComponentProperty coilOperatingVoltageProperty = new ComponentProperty("CoilOperatingVoltage", "V", "12", "coil operating voltage") {
		@Override
		public Quantity getValue(Part part) {
			return ((RelayModel) part).coilOperatingVoltageValue;
		}

		@Override
		public void setValue(Part part, Quantity x) {
			((RelayModel) part).coilOperatingVoltageValue = x;
		}
	};

	@Override
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {
			{
				// Standard properties come first, then the coil, then the contacts. Apart from
				// the operating voltage, the descriptors are rebuilt on every call and their
				// statics point to the latest ones.
				addStandardProperties(this);
				register(coilOperatingVoltageProperty);
				ComponentProperty coilResistanceProperty = RelayModel.coilResistanceProperty = new ComponentProperty("CoilResistance", "Ω", "120", "coil resistance") {
					@Override
					public Quantity getValue(Part part) {
						return ((RelayModel) part).coilResistanceValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((RelayModel) part).coilResistanceValue = x;
					}
				};
				properties.put(coilResistanceProperty.key, coilResistanceProperty);

				ComponentProperty coilInductanceProperty = RelayModel.coilInductanceProperty = new ComponentProperty("CoilInductance", "H", "0.1", "coil inductance") {
					@Override
					public Quantity getValue(Part part) {
						return ((RelayModel) part).coilInductanceValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((RelayModel) part).coilInductanceValue = x;
					}
				};
				properties.put(coilInductanceProperty.key, coilInductanceProperty);

				// The pole count must be between 1 and 4; each pole adds three pins.
				IntegerParam polesProperty = RelayModel.polesProperty = new IntegerParam("Poles", 1, "number of poles") {
					@Override
					public int getValue(Part part) {
						return ((RelayModel) part).polesValue;
					}

					@Override
					public void setValue(Part part, int x) {
						if (x < 1 || x > 4)
							throw new NumberFormatException();
						((RelayModel) part).polesValue = x;
					}

					{
						minValue = 1;
						maxValue = 4;
					}
				};
				properties.put(polesProperty.key, polesProperty);

				// As for switches, the on resistance defaults to 1 mΩ and the off resistance to
				// positive infinity.
				ComponentProperty ronProperty = RelayModel.ronProperty = new ComponentProperty("RON", "Ω", Double.valueOf(1E-3), "on resistance") {
					@Override
					public Quantity getValue(Part part) {
						return ((RelayModel) part).ronValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((RelayModel) part).ronValue = x;
					}
				};
				properties.put(ronProperty.key, ronProperty);

				ComponentProperty roffProperty = RelayModel.roffProperty = new ComponentProperty("ROFF", "Ω", Double.valueOf(Double.POSITIVE_INFINITY), "off resistance") {
					@Override
					public Quantity getValue(Part part) {
						return ((RelayModel) part).roffValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((RelayModel) part).roffValue = x;
					}
				};
				properties.put(roffProperty.key, roffProperty);
			}
		};
	}

	/**
	 * The value shown and set by value is the coil operating voltage.
	 */
	@Override
	public ElementProperty valueProperty() {
		return coilOperatingVoltageProperty;
	}
}
