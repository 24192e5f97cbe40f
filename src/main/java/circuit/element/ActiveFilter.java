/*
 * Builds the property registry for filter elements. After the inherited descriptors, it registers
 * a mode choice whose setter maps the chosen text onto an RmsMeter mode. Unless the filter's
 * current type is instantaneous, it also registers a cutoff frequency and a filter order. The
 * property objects are kept in static fields, so each createProperties call replaces the ones made
 * by the previous call, for whichever instance made it.
 */
package circuit.element;

import app.circuit.element.RmsMeter;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class ActiveFilter extends ActiveElementBase {

	public static ChoiceParam modeParam;
	public static ComponentProperty cutoffFrequencyParam;
	public static IntegerParam filterOrderParam;
	public StringAttributeValue mode;
	public RmsMeter.RmsMode filterType;
	public Quantity cutoffFrequency;
	public int filterOrder;


	// ----------------------------------------------------------------
	// PROPERTY REGISTRATION


	@Override public PropertyRegistry createProperties() {
		return new PropertyRegistry() {{
			ActiveFilter.this.addDescriptors(this);
			modeParam = new ChoiceParam("Mode", "instantaneous", "mode") {
				@Override public StringAttributeValue getValueObject(Part part) { return ((ActiveFilter)part).mode; }
				@Override public void setValueObject(Part part, StringAttributeValue value) {
					ActiveFilter filter = (ActiveFilter) part;
					filter.mode = value;
					RmsMeter.RmsMode newMode;
					// Matching uses the upper-cased display text, so the option 'ac_rms' from
					// getOptions selects AC_RMS; any other text leaves newMode null.
					switch (PaintUtil.upperCase(value.displayText,Locale.ENGLISH)) {
							case "INSTANTANEOUS":
								newMode = RmsMeter.RmsMode.INSTANTANEOUS;
								break;
							case "DC_AVERAGE":
								newMode = RmsMeter.RmsMode.DC_AVERAGE;
								break;
							case "AC_RMS":
								newMode = RmsMeter.RmsMode.AC_RMS;
								break;
							default:
								newMode = null;
						}
					// An unrecognised mode still replaces the mode field but keeps the previous
					// filterType.
					if (newMode != null) {
						filter.filterType = newMode;
					}
				}
				@Override public List<String>getOptions(Part part) {
					return Arrays.asList("ac_rms", "dc_average", "instantaneous");
				}
			};
			properties.put(modeParam.key, modeParam);
			// Decided once per registry build from the type at that moment; a null filterType also
			// takes this branch.
			if (filterType != RmsMeter.RmsMode.INSTANTANEOUS) {
				cutoffFrequencyParam = new ComponentProperty("CutoffFrequency", "Hz", "20") {
					@Override public Quantity getValue(Part part) { return ((ActiveFilter)part).cutoffFrequency; }
					@Override public void setValue(Part part, Quantity value) { ((ActiveFilter)part).cutoffFrequency = value; }
				};
				properties.put(cutoffFrequencyParam.key, cutoffFrequencyParam);
				filterOrderParam = new IntegerParam("FilterOrder", 10, "filter order") {
					@Override public int getValue(Part part) { return ((ActiveFilter)part).filterOrder; }
					@Override public void setValue(Part part, int value) {
						// Orders outside 1 to 100, such as 0 or 101, throw before the field is
						// written, matching the bounds set on the property below.
						if (value < 1 || value > 100) {
							throw new NumberFormatException();
						}
						((ActiveFilter)part).filterOrder = value;
					}
				};
				filterOrderParam.minValue = 1;
				filterOrderParam.maxValue = 100;
				properties.put(filterOrderParam.key, filterOrderParam);
			}
		}};
	}

}
