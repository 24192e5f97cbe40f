/*
 * Configures a single-ended source element reporting in volts, with volume, operating voltage,
 * current consumption, sampling rate and output channel descriptors that each read and write a
 * field of the same source. The output channel descriptor also keeps an enum channel mode in step
 * with its text.
 */
package circuit.element;

import app.sim.element.BuzzerElement;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

	public class VoltageSource3 extends SourceElement {
		public static ComponentProperty volumeProperty, operatingVoltageProperty, currentConsumptionProperty;
		public static ChoiceParam samplingRateProperty, outputChannelProperty;

		public Quantity volume, operatingVoltage, currentConsumption;
		public StringAttributeValue samplingRate, outputChannel;
		public BuzzerElement.ChannelMode outputChannelMode;

		@Override public boolean isSingleEnded() {return true;}
		@Override public String getUnit2() {return "V";}

		/**
		 * Every call builds new descriptors and overwrites the static fields, so those statics
		 * point at the latest registry's descriptors.
		 */
		@Override public PropertyRegistry createProperties() {return new PropertyRegistry() {{
			volumeProperty = new ComponentProperty("Volume", "%", "50") {
				@Override public Quantity getValue(Part part) {return ((VoltageSource3) part).volume;}
				@Override public void setValue(Part part, Quantity volume) {((VoltageSource3) part).volume = volume;}
			};
			// Volume is a limited percentage from 0 to 100 with a default of 50.
			volumeProperty.minimum = 0.0;
			volumeProperty.maximum = 100.0;
			volumeProperty.limited = true;
			properties.put(volumeProperty.key, volumeProperty);
			// Volume is registered before the inherited descriptors that addDescriptors adds; the
			// remaining descriptors are put after them.
			addDescriptors(this);
			operatingVoltageProperty = new ComponentProperty("OperatingVoltage", "V", "5") {
				@Override public Quantity getValue(Part part) {return ((VoltageSource3) part).operatingVoltage;}
				@Override public void setValue(Part part, Quantity operatingVoltage) {((VoltageSource3) part).operatingVoltage = operatingVoltage;}
			};
			properties.put(operatingVoltageProperty.key, operatingVoltageProperty);
			currentConsumptionProperty = new ComponentProperty("CurrentConsumption", "A", Double.valueOf(0.1)) {
				@Override public Quantity getValue(Part part) {return ((VoltageSource3) part).currentConsumption;}
				@Override public void setValue(Part part, Quantity currentConsumption) {((VoltageSource3) part).currentConsumption = currentConsumption;}
			};
			properties.put(currentConsumptionProperty.key, currentConsumptionProperty);
			// Defaults to 11025, one of the nine listed rates.
			samplingRateProperty = new ChoiceParam("SamplingRate", "11025", "sampling rate") {
				@Override public StringAttributeValue getValueObject(Part part) {return ((VoltageSource3) part).samplingRate;}
				@Override public void setValueObject(Part part, StringAttributeValue samplingRate) {((VoltageSource3) part).samplingRate = samplingRate;}
				@Override public List<String> getOptions(Part part) {return Arrays.asList("8000", "11025", "16000", "22050", "32000", "44100", "88200", "176400", "352800");}
			};
			properties.put(samplingRateProperty.key, samplingRateProperty);
			outputChannelProperty = new ChoiceParam("OutputChannel", "mono", "output channel") {
				@Override public StringAttributeValue getValueObject(Part part) {return ((VoltageSource3) part).outputChannel;}
				@Override public void setValueObject(Part part, StringAttributeValue channel) {
					VoltageSource3 source = (VoltageSource3) part;
					source.outputChannel = channel;
					// Matching ignores case; unknown text still updates outputChannel but leaves
					// outputChannelMode at its previous value.
					BuzzerElement.ChannelMode mode = switch (PaintUtil.toUpperCase(channel.displayText, Locale.ENGLISH)) {
					case "LEFT" -> BuzzerElement.ChannelMode.LEFT;
					case "MONO" -> BuzzerElement.ChannelMode.MONO;
					case "RIGHT" -> BuzzerElement.ChannelMode.RIGHT;
					default -> null;
					};
					if (mode != null) source.outputChannelMode = mode;
				}
				@Override public List<String> getOptions(Part part) {return Arrays.asList("left", "mono", "right");}
			};
			properties.put(outputChannelProperty.key, outputChannelProperty);
		}};}
	}
