/*
 * Holds the DC value, AC magnitude and AC phase of an independent source and combines them with
 * the inherited waveform fields into a SPICE source specification string. The DC and AC magnitude
 * properties are made per instance with the unit from getUnit2. The phase property is one static
 * object limited to -180 to 180 degrees. addDescriptors registers these three properties and
 * records in paramsRegistered that it has run, so later calls can skip them for behavioral
 * sources.
 */
package circuit.element;

import app.automaton.VoltageCurrentSource;
import app.tasks.TextUtil;
import app.util.PaintUtil;

public abstract class IndependentSource extends SourceElement {

	public Quantity dcValue;
	public Quantity acMagnitude;
	public Quantity acPhase;
	/**
	 * Becomes true after any addDescriptors call and is not reset anywhere in this class.
	 */
	public boolean paramsRegistered;

	/**
	 * Shared by all instances; its unit is fixed to degrees rather than taken from getUnit2.
	 */
	public static ComponentProperty acPhaseParam;
	public ComponentProperty dcValueParam =
			new ComponentProperty("DcValue", getUnit2(), "5", "DC value") {
			@Override public Quantity getValue(Part part) { return ((IndependentSource)part).dcValue; }
			@Override public void setValue(Part part, Quantity value) { ((IndependentSource)part).dcValue = value; }
	};
	public ComponentProperty acMagnitudeParam =
			new ComponentProperty("AcMagnitude", getUnit2(), "0", "AC magnitude") {
			@Override public Quantity getValue(Part part) { return ((IndependentSource)part).acMagnitude; }
			@Override public void setValue(Part part, Quantity value) { ((IndependentSource)part).acMagnitude = value; }
	};

	static {
		acPhaseParam = new ComponentProperty("AcPhase", "°", "0", "AC phase") {
			@Override public Quantity getValue(Part part) { return ((IndependentSource)part).acPhase; }
			@Override public void setValue(Part part, Quantity value) { ((IndependentSource)part).acPhase = value; }
		};
		// minimum, maximum and limited together bound an entered phase to the range -180 to 180.
		acPhaseParam.minimum = -180;
		acPhaseParam.maximum = 180;
		acPhaseParam.limited = true;
	}

	/**
	 * For a DC waveform the raw text of dcValue stands for the time dependence, and every other
	 * waveform uses timeDependenceText. TextUtil.check guards the DC case against a missing value.
	 */
	@Override public String getTimeDependenceText() {
		if (timeDependence == VoltageCurrentSource.WaveformType.DC) {
			TextUtil.check(dcValue != null);
			return dcValue.text;
		} else {
			return timeDependenceText.text;
		}
	}

	/**
	 * Makes the same choice as getTimeDependenceText, but the DC case returns the display text,
	 * which Quantity builds with the unit, instead of the raw expression.
	 */
	@Override public String getTimeDependenceName() {
		if (timeDependence == VoltageCurrentSource.WaveformType.DC) {
			TextUtil.check(dcValue != null);
			return dcValue.displayText;
		} else {
			return timeDependenceText.text;
		}
	}

	/**
	 * Produces a SPICE source specification: DC value, AC magnitude and phase, and waveform.
	 */
	public String buildSpec() {

		// Determine DC value.
		TextUtil.check(dcValue != null);
		// getDisplayText gives the literal text for plain numbers and the reduced numeric value
		// for expressions, so the specification carries numbers, not expressions.
		String spec = dcValue.getDisplayText();
		// The DC term is emitted whenever the DC text is non-empty, and also for an independent DC
		// source even when that text is empty; otherwise the term is empty.
		String dcValueTx =
				(mode == VoltageCurrentSource.SourceKind.INDEPENDENT_SOURCE && timeDependence == VoltageCurrentSource.WaveformType.DC)
						|| !"".equals(spec)
				?	PaintUtil.join("", "DC ", spec)
				: "";

		// Determine AC magnitude and phase.
		spec = acMagnitude.getDisplayText();
		// The AC term appears only when a magnitude is given, and the phase is joined after it
		// with a space only when its own text is non-empty.
		if (!"".equals(spec)) {
			String acPrefix = PaintUtil.concat("AC ", spec);
			spec = acPhase.getDisplayText();
			dcValueTx = PaintUtil.join(dcValueTx, " ", !"".equals(spec) ? PaintUtil.join(acPrefix, " ", spec) : acPrefix);
		}

		StringBuilder acDcText = PaintUtil.builderOf(dcValueTx, " ");

		// The waveform part stays empty for non-independent kinds and for DC, so only the DC and
		// AC terms remain.
		spec = "";
		if (mode == VoltageCurrentSource.SourceKind.INDEPENDENT_SOURCE) {
			switch (timeDependence) {
				case DC: { break; }
				// Each of SIN, EXP, PULSE and SFFM collects its arguments in SPICE order with a
				// separator after each, appends the last one directly and trims, so no stray space
				// is left before the closing parenthesis.
				case SIN: {
					StringBuilder builder = PaintUtil.newBuilder("SIN(");
					StringBuilder args = new StringBuilder();
					PaintUtil.appendDisplay(dcOffset, args, " ");
					PaintUtil.appendDisplay(amplitude, args, " ");
					PaintUtil.appendDisplay(frequency, args, " ");
					PaintUtil.appendDisplay(delay, args, " ");
					builder.append(args.append(dampingFactor.getDisplayText()).toString().trim());
					spec = builder.append(")").toString();
					break;
				}
				case EXP: {
					StringBuilder builder = PaintUtil.newBuilder("EXP(");
					StringBuilder args = new StringBuilder();
					PaintUtil.appendDisplay(initialValue, args, " ");
					PaintUtil.appendDisplay(pulsedValue, args, " ");
					PaintUtil.appendDisplay(riseDelayTime, args, " ");
					PaintUtil.appendDisplay(riseTimeConstant, args, " ");
					PaintUtil.appendDisplay(fallDelayTime, args, " ");
					builder.append(args.append(fallTimeConstant.getDisplayText()).toString().trim());
					spec = builder.append(")").toString();
					break;
				}
				case PULSE: {
					StringBuilder builder = PaintUtil.newBuilder("PULSE(");
					StringBuilder args = new StringBuilder();
					PaintUtil.appendDisplay(initialValue, args, " ");
					PaintUtil.appendDisplay(pulsedValue, args, " ");
					PaintUtil.appendDisplay(delay, args, " ");
					PaintUtil.appendDisplay(riseTime, args, " ");
					PaintUtil.appendDisplay(fallTime, args, " ");
					PaintUtil.appendDisplay(onTime, args, " ");
					builder.append(args.append(period.getDisplayText()).toString().trim());
					spec = builder.append(")").toString();
					break;
				}
				case PWL: {
					spec = PaintUtil.newBuilder("PWL(").append(dataText).append(")").toString();
					break;
				}
				// The random source starts with the type code for noiseKind and the step duration,
				// then adds one kind-specific argument and a final one: mean after the standard
				// deviation for GAUSSIAN, and dcOffset for the other three kinds.
				case TRRANDOM: {
					String randomSpec = PaintUtil.newBuilder("TRRANDOM(").append(VoltageCurrentSource.randomTypeCode(noiseKind)).append(" ")
					                 .append(voltageStepDuration.getDisplayText()).toString();
					StringBuilder builder;
					Quantity last;
					switch (noiseKind) {
						case UNIFORM: {
							builder = PaintUtil.builderOf(randomSpec, " ");
							PaintUtil.appendDisplay(range, builder, " ");
							last = dcOffset;
							break; }
						case GAUSSIAN: {
							builder = PaintUtil.builderOf(randomSpec, " ");
							PaintUtil.appendDisplay(standardDeviation, builder, " ");
							last = mean;
							break; }
						case EXPONENTIAL: {
							builder = PaintUtil.builderOf(randomSpec, " ");
							PaintUtil.appendDisplay(mean, builder, " ");
							last = dcOffset;
							break; }
						case POISSON: {
							builder = PaintUtil.builderOf(randomSpec, " ");
							PaintUtil.appendDisplay(lambda, builder, " ");
							last = dcOffset;
							break; }
						default: { throw new AssertionError(); }
					}
					spec = PaintUtil.concat(builder.append(last.getDisplayText()).toString(), ")");
					break;
				}
				case SFFM: {
					StringBuilder builder = PaintUtil.newBuilder("SFFM(");
					StringBuilder args = new StringBuilder();
					PaintUtil.appendDisplay(dcOffset, args, " ");
					PaintUtil.appendDisplay(amplitude, args, " ");
					PaintUtil.appendDisplay(carrierFrequency, args, " ");
					PaintUtil.appendDisplay(modulationIndex, args, " ");
					builder.append(args.append(signalFrequency.getDisplayText()).toString().trim());
					spec = builder.append(")").toString();
					break;
				}
				// AM and TRNOISE append straight into the outer builder without the inner trim;
				// only the trim on return removes outer whitespace.
				case AM: {
					StringBuilder builder = PaintUtil.newBuilder("AM(");
					PaintUtil.appendDisplay(amplitude, builder, " ");
					PaintUtil.appendDisplay(dcOffset, builder, " ");
					PaintUtil.appendDisplay(signalFrequency, builder, " ");
					PaintUtil.appendDisplay(carrierFrequency, builder, " ");
					builder.append(delay.getDisplayText());
					spec = builder.append(")").toString();
					break;
				}
				case TRNOISE: {
					StringBuilder builder = PaintUtil.newBuilder("TRNOISE(");
					PaintUtil.appendDisplay(noiseAmplitude, builder, " ");
					PaintUtil.appendDisplay(timeStep, builder, " ");
					PaintUtil.appendDisplay(nAlpha, builder, " ");
					PaintUtil.appendDisplay(oneOverFAmplitude, builder, " ");
					PaintUtil.appendDisplay(rtsAmplitude, builder, " ");
					PaintUtil.appendDisplay(rtsCaptureTime, builder, " ");
					builder.append(rtsEmissionTime.getDisplayText());
					spec = builder.append(")").toString();
					break;
				}
				// Any waveform type without a case here fails fast with AssertionError.
				default: { throw new AssertionError(); }
			}
		}

		// Trimming drops the separator added after the DC and AC terms when no waveform follows,
		// so a DC-only source ends with just its DC term.
		return acDcText.append(spec).toString().trim();
	}

	// ----------------------------------------------------------------
	// SOURCE DESIGNATOR


	@Override public String getLabel() {
		// Behavioral sources use the designator B; other kinds take their letter from the
		// circuit's type.
		if (mode == VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE) {
			return "B";
		} else  {
			return circuit.getType();
		}
	}


	// ----------------------------------------------------------------
	// INITIALIZER


	@Override public void addDescriptors(PropertyRegistry properties) {
		// The superclass descriptors are always added before these three.
		super.addDescriptors(properties);
		// After the first registration, behavioral sources skip the DC and AC properties.
		if (!paramsRegistered || mode != VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE) {
			properties.register(dcValueParam);
			properties.register(acMagnitudeParam);
			properties.register(acPhaseParam);
		}
		paramsRegistered = true;
	}
	@Override public boolean isSingleEnded() { return false; }
	/**
	 * Goes through callSuperRegister to the superclass addDescriptors, bypassing the override
	 * above. A registry built here therefore holds no DC, AC magnitude or phase property, and
	 * paramsRegistered is left as it was.
	 */
	@Override public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
			callSuperRegister(IndependentSource.this, this);
		}};
	}
	private void superAddDescriptors(PropertyRegistry properties) {
		super.addDescriptors(properties);
	}
	/**
	 * Static entry point into the private superAddDescriptors, used by the anonymous registry in
	 * createProperties.
	 */
	public static void callSuperRegister(IndependentSource part, PropertyRegistry properties) {
		part.superAddDescriptors(properties);
	}
}
