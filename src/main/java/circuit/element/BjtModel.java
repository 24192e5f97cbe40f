/*
 * Holds BJT model parameters as public Quantity fields on a ModelCard. Adapters reach a part's
 * card through modelOf. Three static adapters here expose the base, emitter and collector
 * resistances, and BjtCurrentParam exposes saturationCurrent in the same way.
 */
package circuit.element;

public class BjtModel extends ModelCard {

	/**
	 * Casts the part to ModelElement and its model to BjtModel; a part of another kind, or one
	 * whose model is not a BjtModel, fails with ClassCastException.
	 */
	public static BjtModel modelOf(Part part) {
		return (BjtModel) ((ModelElement) part).getModel();
	}

	public Quantity saturationCurrent  ;
	public Quantity forwardGain ;
	public Quantity forwardEmission ;
	public Quantity reverseGain ;
	public Quantity reverseEmission ;
	public Quantity earlyVoltage ;
	public Quantity forwardKnee ;
	public Quantity baseResistance ;
	public Quantity emitterResistance ;
	public Quantity collectorResistance ;
	public Quantity junctionCapacitance ;
	public Quantity junctionPotential ;
	public Quantity gradingCoefficient ;
	public Quantity transitTime ;
	public Quantity depletionCapacitance ;
	public Quantity reverseKnee ;
	public Quantity reverseCapacitance  ;
	public Quantity capacitancePotential ;

	/**
	 * All three resistance adapters default to 0.0 Ω and read or write the card directly, with no
	 * range check.
	 */
	public static DoubleDefaultProperty RB_PROPERTY = new DoubleDefaultProperty("RB", "Ω", 0.0, "zero bias base resistance") {

		public Quantity getValue(Part part) {
			return modelOf(part).baseResistance;
		}

		public void setValue(Part part, Quantity x) {
			modelOf(part).baseResistance = x;
		}
	};

	public static DoubleDefaultProperty RE_PROPERTY = new DoubleDefaultProperty("RE", "Ω", 0.0, "emitter resistance") {

		public Quantity getValue(Part part) {
			return modelOf(part).emitterResistance;
		}

		public void setValue(Part part, Quantity x) {
			modelOf(part).emitterResistance = x;
		}
	};

	public static DoubleDefaultProperty RC_PROPERTY = new DoubleDefaultProperty("RC", "Ω", 0.0, "collector resistance") {

		public Quantity getValue(Part part) {
			return modelOf(part).collectorResistance;
		}

		public void setValue(Part part, Quantity x) {
			modelOf(part).collectorResistance = x;
		}
	};

}
