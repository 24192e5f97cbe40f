package circuit.element;

import app.circuit.element.RectifiedMeter;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Power meter reading in watts, either instantaneous or averaged through a low-pass filter of the
 * given cutoff frequency and order.
 */
public class AverageFilter extends ActiveElementBase {

	public static ChoiceParam modeParam;
	public static ComponentProperty cutoffFrequencyParam;
	public static IntegerParam filterOrderParam;
	public StringAttributeValue mode;
	public RectifiedMeter.RectifierMode modeEnum;
	public Quantity cutoffFrequencyValue;
	public int filterOrderValue;

	@Override public PropertyRegistry createProperties() {
		// The static parameters below are reassigned every time a registry is built, so they refer
		// to the last one created.
		return new PropertyRegistry() {{
			AverageFilter.this.addDescriptors(this);
			modeParam = new ChoiceParam("Mode", "dc_average", "mode") {
				@Override public StringAttributeValue getValueObject(Part part) { return ((AverageFilter)part).mode; }
				@Override public void setValueObject(Part part, StringAttributeValue value) {
					AverageFilter filter = (AverageFilter) part;
					filter.mode = value;
					RectifiedMeter.RectifierMode newMode;
					// Matching is done on the upper-cased display text, as for ActiveFilter.
					// Unknown text still sets mode but keeps the previous modeEnum.
					switch (PaintUtil.upperCase(value.displayText, Locale.ENGLISH)) {
						case "DC_AVERAGE":
							newMode = RectifiedMeter.RectifierMode.AVERAGE;
							break;
						case "INSTANTANEOUS":
							newMode = RectifiedMeter.RectifierMode.INSTANTANEOUS;
							break;
						default:
							newMode = null;
					}
					if (newMode != null) {
						filter.modeEnum = newMode;
					}
				}
				@Override public List<String> getOptions(Part part) {
					return Arrays.asList("dc_average", "instantaneous");
				}
			};
			properties.put(modeParam.key, modeParam);
			// Cutoff and order are registered only if modeEnum is not INSTANTANEOUS when the
			// registry is built, and a null modeEnum counts.
			if (modeEnum != RectifiedMeter.RectifierMode.INSTANTANEOUS) {
				cutoffFrequencyParam = new ComponentProperty("CutoffFrequency", "Hz", "20") {
					@Override public Quantity getValue(Part part) { return ((AverageFilter)part).cutoffFrequencyValue; }
					@Override public void setValue(Part part, Quantity value) { ((AverageFilter)part).cutoffFrequencyValue = value; }
				};
				properties.put(cutoffFrequencyParam.key, cutoffFrequencyParam);
				filterOrderParam = new IntegerParam("FilterOrder", 10, "filter order") {
					@Override public int getValue(Part part) { return ((AverageFilter)part).filterOrderValue; }
					@Override public void setValue(Part part, int value) {
						if (value < 1 || value > 100) {
							throw new NumberFormatException();
						}
						((AverageFilter)part).filterOrderValue = value;
					}
				};
				filterOrderParam.minValue = 1;
				filterOrderParam.maxValue = 100;
				properties.put(filterOrderParam.key, filterOrderParam);
			}
		}};
	}

	/**
	 * The value unit is watts.
	 */
	@Override
	public String getUnit() {
		return "W";
	}
}
