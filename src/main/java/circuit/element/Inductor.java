/*
 * Defines the property descriptors of an inductor whose electrical values depend on each other.
 * Parallel capacitance and self-resonant frequency are two views of one quantity, linked through
 * the inductance by f = 1/(2π√(LC)). Q at the Q frequency is normally computed from the series
 * resistance, parallel resistance, inductance and capacitance. When isQDefined holds, the Q setter
 * works the other way and derives the parallel resistance. The setters for inductance, resonant
 * frequency, capacitance, Q frequency and series resistance then re-run the Q setter, and direct
 * writes to the parallel resistance are dropped.
 */
package circuit.element;

import app.circuit.parts.InductorComponent.InductorType;
import app.expr.NumberLiteral;
import app.matrix.Complex;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Inductor extends TemperatureParams {

	public StringAttributeValue inductorTypeValue;
	public InductorType inductorType;
	public BooleanValue drawPhaseDot;
	public Quantity inductance;
	public Quantity seriesResistance;
	public Quantity parallelResistance;
	public Quantity selfResonantFrequency;
	public Quantity qFrequency;
	public Quantity qValue;
	public Quantity parallelCapacitance;
	public Quantity initialCondition;
	
	public static ComponentProperty inductanceProp, parallelResistanceProp, selfResonantFrequencyProp,
			parallelCapacitanceProp, qProp, qFrequencyProp, seriesResistanceProp, initialConditionProp;
	public static BooleanProperty drawPhaseDotProp;
	public static ChoiceParam inductorTypeProp;

	static {
		inductorTypeProp = new ChoiceParam("Type", "fixed", "inductor type") {
			public StringAttributeValue getValueObject(Part e) {
				return ((Inductor) e).inductorTypeValue;
			}
			public void setValueObject(Part e, StringAttributeValue v) {
				Inductor ind = (Inductor) e;
				ind.inductorTypeValue = v;
				InductorType type;
				// Locale.ENGLISH keeps the upper-casing independent of the default locale. Text
				// matching none of the cases is still stored in inductorTypeValue but leaves
				// inductorType unchanged.
				switch (v.displayText.toUpperCase(Locale.ENGLISH)) {
				default: type = null; break;
				case "FIXED": type = InductorType.FIXED; break;
				case "PRESET": type = InductorType.PRESET; break;
				case "VARIABLE": type = InductorType.VARIABLE; break;
				}
				if (type != null)
					ind.inductorType = type;
			}
			public List<String> getOptions(Part e) {
				return Arrays.asList("fixed", "preset", "variable");
			}
		};
		inductanceProp = new ComponentProperty("Inductance", "H", "0") {
			public Quantity getValue(Part e) { return ((Inductor) e).inductance; }
			public void setValue(Part e, Quantity v) {
				Inductor ind = (Inductor) e;
				ind.inductance = v;
				// Re-applying the stored Q recomputes the parallel resistance for the new
				// inductance.
				if (isQDefined(ind))
					qProp.setValue(e, ind.qValue);
			}
		};
		parallelResistanceProp = new ComponentProperty("ParallelResistance", "Ω", Double.POSITIVE_INFINITY) {
			public Quantity getValue(Part e) { return ((Inductor) e).parallelResistance; }
			public void setValue(Part e, Quantity v) {
				Inductor ind = (Inductor) e;
				// While Q is defined the Q setter owns the parallel resistance, so this write is
				// dropped.
				if (isQDefined(ind))
					return;
				ind.parallelResistance = v;
			}
		};
		selfResonantFrequencyProp = new ComponentProperty("SelfResonantFrequency", "Hz", Double.POSITIVE_INFINITY) {
			public Quantity getValue(Part e) { return ((Inductor) e).selfResonantFrequency; }
			public void setValue(Part e, Quantity v) {
				Inductor ind = (Inductor) e;
				ind.selfResonantFrequency = v;
				if (isQDefined(ind))
					qProp.setValue(e, ind.qValue);
			}
		};
		parallelCapacitanceProp = new ComponentProperty("ParallelCapacitance", "F", "0") {
			public Quantity getValue(Part e) {
				Inductor ind = (Inductor) e;
				// A capacitance entered as an expression that doesn't reduce to a number is
				// returned as written. Otherwise the value is computed from the inductance and
				// resonant frequency.
				if (ind.parallelCapacitance != null && !(ind.parallelCapacitance.parsedValue.reduce() instanceof NumberLiteral) &&
						!"NAN".equals(ind.parallelCapacitance.text.toUpperCase(Locale.ENGLISH)))
					return ind.parallelCapacitance;
				return ind.computeCapacitance();
			}
			public void setValue(Part e, Quantity v) {
				Inductor ind = (Inductor) e;
				ind.parallelCapacitance = v;
				// If the resonant frequency is itself such an expression, it is left alone and
				// only the capacitance is stored.
				if (ind.selfResonantFrequency != null && !(ind.selfResonantFrequency.parsedValue.reduce() instanceof NumberLiteral) &&
						!"NAN".equals(ind.selfResonantFrequency.text.toUpperCase(Locale.ENGLISH)))
					return;
				double capacitance = v.numericValue;
				double inductance = ind.inductance.numericValue;
				// Example: L = 1 mH and C = 1 nF give √(LC) = 1 µs and f ≈ 159.15 kHz. C = 0 gives
				// an infinite frequency, which computeCapacitance maps back to 0 F.
				double resonantFreq = 1 / (2 * Math.PI * Math.sqrt(capacitance * inductance));
				// A NaN result keeps the old frequency and skips the Q update.
				if (!Double.isNaN(resonantFreq)) {
					ind.selfResonantFrequency = new Quantity(resonantFreq, "Hz");
					if (isQDefined(ind))
						qProp.setValue(e, ind.qValue);
				}
			}
		};
		qProp = new ComponentProperty("Q", "", Double.POSITIVE_INFINITY) {
			public Quantity getValue(Part e) {
				final Inductor inductor = (Inductor) e;
				if (isQDefined(inductor))
					return inductor.qValue;
				final double resistance = inductor.seriesResistance.asDouble();
				final double capacitance = inductor.computeCapacitance().asDouble();
				final double inductance = inductor.inductance.asDouble();
				final double frequency = inductor.qFrequency.asDouble();
				final double parallelResistance = inductor.parallelResistance.asDouble();
				final double omega = 2 * Math.PI * frequency;
				final double inductanceReactance = omega * inductance;
				final Complex capacitorImpedance;
				// With no capacitance, the capacitor branch is an open circuit, written as −j∞. If
				// there is also no parallel or series resistance, the inductor is lossless and Q
				// is returned as infinite.
				if (capacitance == 0) {
					if (!Double.isInfinite(parallelResistance) || resistance != 0)
						capacitorImpedance = new Complex(0, Double.NEGATIVE_INFINITY);
					else
						return new Quantity(Double.POSITIVE_INFINITY, "");
				} else
					capacitorImpedance = new Complex(0, -1 / (omega * capacitance));
				// The three branches are in parallel, so their admittances are summed and the sum
				// is inverted. Example: R = 1 Ω, L = 1 mH and f = 100 kHz, with the other branches
				// adding no admittance, give ωL ≈ 628.3 Ω and Q ≈ 628.3.
				final Complex total = new Complex(parallelResistance, 0).reciprocal()
						.add(new Complex(resistance + 0, inductanceReactance + 0).reciprocal())
						.add(capacitorImpedance.reciprocal()).reciprocal();
				// A zero real part yields infinite Q instead of a division by zero.
				return new Quantity(total.real == 0 ? Double.POSITIVE_INFINITY : total.imaginary / total.real, "");
			}
			public void setValue(Part e, Quantity v) {
				Inductor inductor = (Inductor) e;
				inductor.qValue = v;
				// Without a ready simulator service, a circuit and a value type, only the stored Q
				// changes.
				if (SimulatorService.instance == null || !SimulatorService.instance.isReady() ||
						inductor.circuit == null || inductor.circuit.getValueType() == null)
					return;
				// Derive the parallel resistance that gives the requested Q at the Q frequency
				final double resistance = inductor.seriesResistance.numericValue;
				final double capacitance = inductor.computeCapacitance().numericValue;
				final double inductance = inductor.inductance.numericValue;
				final double q = v.numericValue;
				final double omega = 2 * Math.PI * inductor.qFrequency.numericValue;
				final double inductanceReactance = omega * inductance;
				final Complex capacitorImpedance;
				if (capacitance == 0) {
					// An infinite Q with zero series resistance and no capacitance needs no
					// parallel loss, so the parallel resistance becomes infinite.
					if (!Double.isInfinite(q) || resistance != 0) {
						capacitorImpedance = new Complex(0, Double.NEGATIVE_INFINITY);
					} else {
						inductor.parallelResistance = new Quantity(Double.POSITIVE_INFINITY,  "Ω");
						return;
					}
				} else
					capacitorImpedance = new Complex(0, -1 / (omega * capacitance));
				Complex seriesImpedance =
						new Complex(resistance + 0, inductanceReactance + 0);
				Complex total3 = seriesImpedance.reciprocal().
						add(capacitorImpedance.reciprocal());
				// With Y = 1/Rp + Y3, Q = −Im(Y)/Re(Y), which solves to 1/Rp = −Im(Y3)/Q − Re(Y3).
				// Example: R = 1 Ω, ωL ≈ 628.3 Ω, no capacitance and Q = 100 give Y3 ≈ 2.533e-6 −
				// j1.5916e-3 S, so Rp ≈ 74.7 kΩ.
				double parallelResistance = 1 / (-total3.imaginary / q - total3.real);
				// A NaN result keeps the previous parallel resistance.
				if (!Double.isNaN(parallelResistance))
					inductor.parallelResistance = new Quantity(parallelResistance, "Ω");
			}
		};
		qFrequencyProp = new ComponentProperty("QFrequency", "Hz", "100k") {
			public Quantity getValue(Part e) { return ((Inductor) e).qFrequency; }
			public void setValue(Part e, Quantity v) {
				Inductor ind = (Inductor) e;
				ind.qFrequency = v;
				if (isQDefined(ind))
					qProp.setValue(e, ind.qValue);
			}
		};
		seriesResistanceProp = new ComponentProperty("Resistance", "Series Resistance", "Ω", "0", "series resistance") {
			public Quantity getValue(Part e) { return ((Inductor) e).seriesResistance; }
			public void setValue(Part e, Quantity v) {
				Inductor ind = (Inductor) e;
				ind.seriesResistance = v;
				if (isQDefined(ind) && !"NAN".equals(ind.qValue.text.toUpperCase(Locale.ENGLISH)))
					qProp.setValue(e, ind.qValue);
			}
		};
		initialConditionProp = new ComponentProperty("InitialCondition", "A", "0") {
			public Quantity getValue(Part e) { return ((Inductor) e).initialCondition; }
			public void setValue(Part e, Quantity v) { ((Inductor) e).initialCondition = v; }
		};
		drawPhaseDotProp = new BooleanProperty("DrawPhaseDot", false, "off", "on", "draw phase dot") {
			public BooleanValue getFlag(Part e) { return ((Inductor) e).drawPhaseDot; }
			public void setFlag(Part e, BooleanValue v) { ((Inductor) e).drawPhaseDot = v; }
		};
	}
	
	/**
	 * Q counts as defined only when it is present, its parsed value doesn't reduce to a
	 * NumberLiteral, and its text isn't NaN in any letter case.
	 */
	public static boolean isQDefined(Inductor inductor) {
		return inductor.qValue != null && !(inductor.qValue.parsedValue.reduce() instanceof NumberLiteral) &&
				!"NAN".equals(inductor.qValue.text.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Inverts the resonance formula as C = 1/(L(2πf)²). Example: L = 1 mH and f ≈ 159.15 kHz give
	 * about 1 nF, and an infinite frequency returns 0 F.
	 */
	public Quantity computeCapacitance() {
		final double inductance = this.inductance.numericValue;
		final double resonantFrequency = this.selfResonantFrequency.numericValue;
		if (Double.isInfinite(resonantFrequency))
			return new Quantity(0, "F");
		return new Quantity(1 / (inductance * Math.pow(2 * Math.PI * resonantFrequency, 2)), "F");
	}
	
	/**
	 * Writes through the descriptor so that a defined Q is re-applied, and returns this for
	 * chaining.
	 */
	public Inductor setInductance(double inductance) {
		inductanceProp.setValue(this, new Quantity(inductance, inductanceProp.unit));
		return this;
	}

	public static ComponentProperty getInductanceProp() { return inductanceProp; }
	public static ComponentProperty getInitialConditionProp() { return initialConditionProp; }

	@Override
	public PropertyRegistry createProperties() {
		// The inductor-specific descriptors are registered first, and addDescriptors appends the
		// inherited ones.
		final PropertyRegistry descriptors = new PropertyRegistry();
		descriptors.register(inductorTypeProp);
		descriptors.register(drawPhaseDotProp);
		descriptors.register(inductanceProp);
		descriptors.register(seriesResistanceProp);
		descriptors.register(initialConditionProp);
		descriptors.register(inductanceProp);
		descriptors.register(selfResonantFrequencyProp);
		descriptors.register(parallelCapacitanceProp);
		descriptors.register(parallelResistanceProp);
		descriptors.register(qFrequencyProp);
		descriptors.register(qProp);
		addDescriptors(descriptors);
		return descriptors;
	}

	public ElementProperty valueProperty() {
		return inductanceProp;
	}
	
}
