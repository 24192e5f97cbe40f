/*
 * An oscillator source part whose frequency, gain, amplitude, DC offset, phase, waveform, duty
 * cycle and logarithmic flag are exposed as properties. createProperties rebuilds the registry and
 * replaces the static property fields on each call, and the gain unit depends on the logarithmic
 * flag as it stands at build time. The Waveform property stores the chosen text and, when it names
 * a known shape, also sets waveformType.
 */
package circuit.element;

import app.automaton.WaveGenerator;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OscillatorSource extends Part
{
	@Override
	public PropertyRegistry createProperties()
	{
		return new PropertyRegistry()
		{
			{
				// Standard Part properties are registered first, then the oscillator settings in
				// display order.
				Part.addStandardProperties(this);
				
				// The logarithmic flag defaults to false, which matches the "Hz / V" unit used on
				// the first build.
				logarithmicProperty = new BooleanProperty("IsLogarithmic", false, "false", "true", "is logarithmic")
				{
					@Override
					public BooleanValue getFlag(Part f) { return ((OscillatorSource)f).logarithmicValue; }
					@Override
					public void setFlag(Part f, BooleanValue val) { ((OscillatorSource)f).logarithmicValue = val; }
				};
				properties.put(logarithmicProperty.key, logarithmicProperty);

				lowFrequencyProperty = new ComponentProperty("LowFrequency", "Hz", "100")
				{
					@Override
					public Quantity getValue(Part f) { return ((OscillatorSource)f).lowFrequencyValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((OscillatorSource)f).lowFrequencyValue = val; }			
				};
				properties.put(lowFrequencyProperty.key, lowFrequencyProperty);

				// On the first build initialized is false, so logarithmicValue is not read and the
				// unit is "Hz / V", matching the default flag. Later builds use "Hz / V" only while
				// the logarithmic flag is off.
				gainProperty = new ComponentProperty("Gain",
						(!initialized || !logarithmicValue.enabled) ? "Hz / V" : "octaves / V", "1", "gain")
				{
					@Override
					public Quantity getValue(Part f) { return ((OscillatorSource)f).gainValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((OscillatorSource)f).gainValue = val; }
				};
				properties.put(gainProperty.key, gainProperty);

				amplitudeProperty = new ComponentProperty("Amplitude", "V", 2.5)
				{
					@Override
					public Quantity getValue(Part f) { return ((OscillatorSource)f).amplitudeValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((OscillatorSource)f).amplitudeValue = val; }			
				};
				properties.put(amplitudeProperty.key, amplitudeProperty);

				dcOffsetProperty = new ComponentProperty("DcOffset", "V", 2.5, "DC Offset")
				{
					@Override
					public Quantity getValue(Part f) { return ((OscillatorSource)f).dcOffsetValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((OscillatorSource)f).dcOffsetValue = val; }			
				};
				properties.put(dcOffsetProperty.key, dcOffsetProperty);

				phaseShiftProperty = new ComponentProperty("PhaseShift", "\u00b0", "0")
				{
					@Override
					public Quantity getValue(Part f) { return ((OscillatorSource)f).phaseShiftValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((OscillatorSource)f).phaseShiftValue = val; }			
				};
				// Phase shift is bounded to -180 through 180 degrees, with the minimum, maximum
				// and limited fields set together before registration.
				phaseShiftProperty.minimum = -180.0;
				phaseShiftProperty.maximum = 180.0;
				phaseShiftProperty.limited = true;
				properties.put(phaseShiftProperty.key, phaseShiftProperty);

				waveformProperty = new ChoiceParam("Waveform", "sine", "waveform")
				{
					@Override
					public StringAttributeValue getValueObject(Part f)
					{
						return ((OscillatorSource)f).waveformValue;
					}

					@Override
					public void setValueObject(Part f, StringAttributeValue obj)
					{
						OscillatorSource elm = ((OscillatorSource)f);
						elm.waveformValue = obj;

						WaveGenerator.Waveform type = null;
						// Matching is on the upper-cased display text, so "Square" selects SQUARE;
						// unknown text updates waveformValue but leaves waveformType unchanged.
						switch(PaintUtil.toUpperCase(obj.displayText, Locale.ENGLISH))
						{
							case "SINE":
								type = WaveGenerator.Waveform.SINE;
								break;

							case "SQUARE":
								type = WaveGenerator.Waveform.SQUARE;
								break;

							case "TRIANGLE":
								type = WaveGenerator.Waveform.TRIANGLE;
								break;
						}

						if(type != null)
							elm.waveformType = type;
					}

					@Override
					public List<String> getOptions(Part f)
					{
						// Each option upper-cases to one of the switch cases above, so any listed
						// choice sets waveformType.
						return Arrays.asList("sine", "square", "triangle");
					}
				};
				properties.put(waveformProperty.key, waveformProperty);

				dutyCycleProperty = new ComponentProperty("DutyCycle", "%", "50")
				{
					@Override
					public Quantity getValue(Part f) { return ((OscillatorSource)f).dutyCycleValue; }
					@Override
					public void setValue(Part f, Quantity val) { ((OscillatorSource)f).dutyCycleValue = val; }
				};
				// Duty cycle is bounded to 0 through 100 percent, configured the same way as the
				// phase bounds.
				dutyCycleProperty.minimum = 0.0;
				dutyCycleProperty.maximum = 100.0;
				dutyCycleProperty.limited = true;
				properties.put(dutyCycleProperty.key, dutyCycleProperty);

				// Set last, so later builds read logarithmicValue for the gain unit, and it must
				// be non-null by then.
				initialized = true;
			}
		};
	}

	/**
	 * False until the first createProperties call finishes; the Gain unit choice tests it first.
	 */
	public boolean initialized;

	/**
	 * Static, so each createProperties call replaces these with new instances shared by all
	 * oscillator sources.
	 */
	public static ComponentProperty dutyCycleProperty;
	public static ComponentProperty gainProperty;
	public static ComponentProperty amplitudeProperty;
	public static ComponentProperty dcOffsetProperty;
	public static ComponentProperty phaseShiftProperty;
	public static ComponentProperty lowFrequencyProperty;

	public static ChoiceParam waveformProperty;
	public static BooleanProperty logarithmicProperty;
	
	public Quantity dutyCycleValue;
	public Quantity gainValue;
	public Quantity amplitudeValue;
	public Quantity dcOffsetValue;
	public Quantity phaseShiftValue;
	public Quantity lowFrequencyValue;
	public StringAttributeValue waveformValue;
	public BooleanValue logarithmicValue;

	/**
	 * Null until the Waveform property receives text naming a known shape.
	 */
	public WaveGenerator.Waveform waveformType;
}
