/*
 * Describes an audio-source element by building a registry of editable properties, each an
 * anonymous adapter that reads or writes one field of an AudioSourceElement. createProperties
 * first adds the inherited descriptors, then adds volume, impedance, peak voltage, minimum
 * frequency, phase gain, filter order, sampling rate, highest harmonic and output channel under
 * their keys. As each adapter is built, it is also stored in a static field, so later code can
 * reach it without a lookup. valueProperty exposes the impedance adapter, so that field must be
 * set by a prior createProperties call.
 */
package circuit.element;

import app.sim.element.BuzzerElement.ChannelMode;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AudioSourceElement extends ActiveElementBase {
	public Quantity volume;
	public Quantity impedance;
	public Quantity peakVoltage;
	public StringAttributeValue samplingRate;
	public Quantity minimumFrequency;
	/**
	 * Only changed through highestHarmonicProperty, whose setter rejects values outside 1..1000.
	 */
	public int highestHarmonic;
	public StringAttributeValue outputChannel;
	/**
	 * Derived from outputChannel by the output-channel setter and never assigned elsewhere here;
	 * an unrecognised channel text leaves the previous mode in place.
	 */
	public ChannelMode channelMode;
	public int filterOrder;
	public Quantity phaseGain;

	/**
	 * These static fields are assigned inside createProperties, so they stay null until the first
	 * call, and each later call replaces them with fresh adapter instances.
	 */
	public static ComponentProperty volumeProperty;
	public static ComponentProperty impedanceProperty;
	public static ComponentProperty peakVoltageProperty;
	public static ChoiceParam samplingRateProperty;
	public static ComponentProperty minimumFrequencyProperty;
	public static IntegerParam highestHarmonicProperty;
	public static ChoiceParam outputChannelProperty;
	public static IntegerParam filterOrderProperty;
	public static ComponentProperty phaseGainProperty;

	public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{

									// The inherited descriptors go in before the element-specific
									// ones, so this registry holds both sets.
									addDescriptors(this);
				// The limited flag and the 0..100 bounds are set on the adapter after
				// construction, so volume is the only quantity here with declared limits.
				ComponentProperty volumeProperty = AudioSourceElement.volumeProperty = new ComponentProperty("Volume", "%", "50") {

					@Override
					public Quantity getValue(Part element) {
						return ((AudioSourceElement) element).volume;
					}

					@Override
					public void setValue(Part element, Quantity x) {
						((AudioSourceElement) element).volume = x;
					}
				};volumeProperty.minimum = 0;volumeProperty.maximum = 100;volumeProperty.limited = true;properties.put(volumeProperty.key, volumeProperty);
					
				ComponentProperty impedanceProperty = AudioSourceElement.impedanceProperty = new ComponentProperty("Impedance", "Ω", "8") {

					@Override
					public Quantity getValue(Part element) {
						return ((AudioSourceElement) element).impedance;
					}

					@Override
					public void setValue(Part element, Quantity x) {
						((AudioSourceElement) element).impedance = x;
					}
				};properties.put(impedanceProperty.key, impedanceProperty);
					
				ComponentProperty peakVoltageProperty = AudioSourceElement.peakVoltageProperty = new ComponentProperty("PeakVoltage", "V", "12") {

					@Override
					public Quantity getValue(Part element) {
						return ((AudioSourceElement) element).peakVoltage;
					}

					@Override
					public void setValue(Part element, Quantity x) {
						((AudioSourceElement) element).peakVoltage = x;
					}
				};properties.put(peakVoltageProperty.key, peakVoltageProperty);
					
				ComponentProperty minimumFrequencyProperty = AudioSourceElement.minimumFrequencyProperty = new ComponentProperty("MinimumFrequency", "Hz", "100") {

					@Override
					public Quantity getValue(Part element) {
						return ((AudioSourceElement) element).minimumFrequency;
					}

					@Override
					public void setValue(Part element, Quantity x) {
						((AudioSourceElement) element).minimumFrequency = x;
					}
				};properties.put(minimumFrequencyProperty.key, minimumFrequencyProperty);
					
				ComponentProperty phaseGainProperty = AudioSourceElement.phaseGainProperty = new ComponentProperty("PhaseGain", "Hz / radian", "1") {

					@Override
					public Quantity getValue(Part element) {
						return ((AudioSourceElement) element).phaseGain;
					}

					@Override
					public void setValue(Part element, Quantity x) {
						((AudioSourceElement) element).phaseGain = x;
					}
				};properties.put(phaseGainProperty.key, phaseGainProperty);
					
				// The minValue and maxValue assigned after construction (1 and 100) match the
				// range checked in setValue, so the editor bounds and the setter agree.
				IntegerParam filterOrderProperty = AudioSourceElement.filterOrderProperty  = new IntegerParam("FilterOrder", 20, "filter order") {

					@Override
					public int getValue(Part element) {
						return ((AudioSourceElement) element).filterOrder;
					}

					@Override
					public void setValue(Part element, int x) {
						// Out-of-range input is reported as NumberFormatException, the same
						// exception a bad number string would raise, and the field keeps its old
						// value; for example, 0 or 101 is rejected and 100 is stored.
						if (x<1 || x>100)
							throw new NumberFormatException();
						((AudioSourceElement) element).filterOrder = x;
					}
				};filterOrderProperty.minValue = 1;filterOrderProperty.maxValue = 100;properties.put(filterOrderProperty.key, filterOrderProperty);
					
				ChoiceParam samplingRateProperty = AudioSourceElement.samplingRateProperty = new ChoiceParam("SamplingRate", "11025", "sampling rate") {

					@Override
					public StringAttributeValue getValueObject(Part element) {
						return ((AudioSourceElement) element).samplingRate;
					}

					@Override
					public void setValueObject(Part element, StringAttributeValue x) {
						((AudioSourceElement) element).samplingRate = x;
					}

					@Override
					public List<String> getOptions(Part element) {
						// Sampling rate is limited to these nine fixed strings, and the default
						// "11025" is one of them.
						return Arrays.asList("8000", "11025", "16000", "22050", "32000", "44100", "88200", "176400", "352800");	
					}
				};properties.put(samplingRateProperty.key, samplingRateProperty);
					
				IntegerParam highestHarmonicProperty = AudioSourceElement.highestHarmonicProperty = new IntegerParam("HighestHarmonic", 25, "highest harmonic") {

					@Override
					public int getValue(Part element) {
						return ((AudioSourceElement) element).highestHarmonic;
					}

					@Override
					public void setValue(Part element, int x) {
						if (x<1 || x>1000)
							throw new NumberFormatException();
						((AudioSourceElement) element).highestHarmonic = x;
					}
				};highestHarmonicProperty.minValue = 1;highestHarmonicProperty.maxValue = 1000;properties.put(highestHarmonicProperty.key, highestHarmonicProperty);
					
				ChoiceParam outputChannelProperty = AudioSourceElement.outputChannelProperty = new ChoiceParam("OutputChannel", "mono", "output channel") {

					@Override
					public StringAttributeValue getValueObject(Part element) {
						return ((AudioSourceElement) element).outputChannel;
					}

					// The raw value is always stored, but channelMode changes only when
					// displayText, upper-cased, is LEFT, MONO or RIGHT; for example, "Right" sets
					// RIGHT, while "stereo" updates outputChannel and keeps the old mode.
					@Override
					public void setValueObject(Part element, StringAttributeValue x) {
						((AudioSourceElement) element).outputChannel = x;
						ChannelMode c;
						// Locale.ENGLISH is passed so that the match is not subject to the default
						// locale's case rules.
						switch (PaintUtil.toUpperCase(x.displayText, Locale.ENGLISH)) {
						case "LEFT":
							c = ChannelMode.LEFT;
							break;
						case "MONO":
							c = ChannelMode.MONO;
							break;
						case "RIGHT":
							c = ChannelMode.RIGHT;
							break;
						default:
							c = null;
						}
						if (c!=null)
							((AudioSourceElement) element).channelMode = c;
					}

					@Override
					public List<String> getOptions(Part element) {
						return Arrays.asList("left", "mono", "right");	
					}
				};properties.put(outputChannelProperty.key, outputChannelProperty);
					
        }};
	}
	  /**
	   * Returns the static impedance adapter, which is null if no instance has called
	   * createProperties yet.
	   */
	  public ElementProperty valueProperty() {
		    return impedanceProperty;
		  }
	}
