package circuit.element;

/**
 * Fuse: its resistance rises from the cold to the rated resistance as it heats at the rated
 * current, and it opens to the blown resistance beyond that.
 */
public class FuseModel extends ActiveElementBase {
	public Quantity currentRatingValue;
	public Quantity coldResistanceValue;
	public Quantity ratedResistanceValue;
	public Quantity blownResistanceValue;
	public Quantity warmupTimeValue;
	public Quantity cooldownTimeValue;

	/**
	 * Created in a static initializer, so it already exists before any fuse builds its registry.
	 */
	public static ComponentProperty currentRatingProperty = new ComponentProperty("CurrentRating", "A", "1", "current rating") {
		@Override
		public Quantity getValue(Part part) {
			return ((FuseModel) part).currentRatingValue;
		}

		@Override
		public void setValue(Part part, Quantity x) {
			((FuseModel) part).currentRatingValue = x;
		}
	};
	public static ComponentProperty coldResistanceProperty;
	public static ComponentProperty ratedResistanceProperty;
	public static ComponentProperty blownResistanceProperty;
	public static ComponentProperty warmupTimeProperty;
	public static ComponentProperty cooldownTimeProperty;

	@Override
	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {
			{
				// Shared descriptors first, then the rating, then the thermal model. Apart from
				// the rating, the descriptors are rebuilt on every call and their statics point to
				// the latest ones.
				addDescriptors(this);
				register(currentRatingProperty);
				ComponentProperty coldResistanceProperty = FuseModel.coldResistanceProperty = new ComponentProperty("ColdResistance", "Ω", "0.1", "cold resistance") {
					@Override
					public Quantity getValue(Part part) {
						return ((FuseModel) part).coldResistanceValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((FuseModel) part).coldResistanceValue = x;
					}
				};
				properties.put(coldResistanceProperty.key, coldResistanceProperty);

				// The resistance reached when the rated current flows for long; it must be above
				// the cold resistance.
				ComponentProperty ratedResistanceProperty = FuseModel.ratedResistanceProperty = new ComponentProperty("RatedResistance", "Ω", "0.15", "resistance at rated current") {
					@Override
					public Quantity getValue(Part part) {
						return ((FuseModel) part).ratedResistanceValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((FuseModel) part).ratedResistanceValue = x;
					}
				};
				properties.put(ratedResistanceProperty.key, ratedResistanceProperty);

				// An open fuse defaults to positive infinity.
				ComponentProperty blownResistanceProperty = FuseModel.blownResistanceProperty = new ComponentProperty("BlownResistance", "Ω", Double.valueOf(Double.POSITIVE_INFINITY), "blown resistance") {
					@Override
					public Quantity getValue(Part part) {
						return ((FuseModel) part).blownResistanceValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((FuseModel) part).blownResistanceValue = x;
					}
				};
				properties.put(blownResistanceProperty.key, blownResistanceProperty);

				// Warm-up and cool-down times both default to 0.025 s, as for the lamp.
				ComponentProperty warmupTimeProperty = FuseModel.warmupTimeProperty = new ComponentProperty("WarmupTime", "s", Double.valueOf(0.025)) {
					@Override
					public Quantity getValue(Part part) {
						return ((FuseModel) part).warmupTimeValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((FuseModel) part).warmupTimeValue = x;
					}
				};
				properties.put(warmupTimeProperty.key, warmupTimeProperty);

				ComponentProperty cooldownTimeProperty = FuseModel.cooldownTimeProperty = new ComponentProperty("CooldownTime", "s", Double.valueOf(0.025)) {
					@Override
					public Quantity getValue(Part part) {
						return ((FuseModel) part).cooldownTimeValue;
					}

					@Override
					public void setValue(Part part, Quantity x) {
						((FuseModel) part).cooldownTimeValue = x;
					}
				};
				properties.put(cooldownTimeProperty.key, cooldownTimeProperty);
			}
		};
	}

	/**
	 * The value shown and set by value is the current rating.
	 */
	@Override
	public ElementProperty valueProperty() {
		return currentRatingProperty;
	}
}
