/*
 * Source part set up by impedance, peak voltage, minimum frequency, filter order, highest harmonic
 * and sampling rate. Each setting is bound to an instance field through a property object. Only
 * highestHarmonic is created once, statically. Every createProperties call creates the other five
 * afresh, overwrites their static fields, and puts them into a new registry after the inherited
 * descriptors.
 */
package circuit.element;

import java.util.Arrays;
import java.util.List;

public class SpectrumSource extends ActiveElementBase {
  public static ComponentProperty impedance, peakVoltage;
  public static ChoiceParam samplingRate;
  public static ComponentProperty minimumFrequency;
  public static IntegerParam filterOrder;
  public static IntegerParam highestHarmonic = new IntegerParam("HighestHarmonic", 100, "highest harmonic") {
    public int getValue(final Part c) {
      return ((SpectrumSource) c).highestHarmonicValue;
    }

    public void setValue(final Part c, final int value) {
      // Setting 0 or 1001 throws NumberFormatException before the field is assigned, so the old
      // value stays.
      if (value < 1 || value > 1000)
        throw new NumberFormatException();
      ((SpectrumSource) c).highestHarmonicValue = value;
    }
  };
  static {
    // minValue and maxValue repeat the 1..1000 check in setValue, so the two must be changed
    // together.
    highestHarmonic.minValue = 1;
    highestHarmonic.maxValue = 1000;
  }

  public Quantity impedanceValue, peakVoltageValue;
  public StringAttributeValue samplingRateValue;
  public Quantity minimumFrequencyValue;
  public int filterOrderValue, highestHarmonicValue;

  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {
      {
        SpectrumSource.this.addDescriptors(this);
        // The defaults are given as text: "8" Ω for impedance, "12" V for peak voltage, and "20"
        // with no unit for minimum frequency.
        impedance = new ComponentProperty("Impedance", "\u03a9", "8") {
          public Quantity getValue(final Part c) {
            return ((SpectrumSource) c).impedanceValue;
          }

          public void setValue(final Part c, final Quantity value) {
            ((SpectrumSource) c).impedanceValue = value;
          }
        };
        properties.put(impedance.key, impedance);
        peakVoltage = new ComponentProperty("PeakVoltage", "V", "12") {
          public Quantity getValue(final Part c) {
            return ((SpectrumSource) c).peakVoltageValue;
          }

          public void setValue(final Part c, final Quantity value) {
            ((SpectrumSource) c).peakVoltageValue = value;
          }
        };
        properties.put(peakVoltage.key, peakVoltage);
        minimumFrequency = new ComponentProperty("MinimumFrequency", "", "20") {
          public Quantity getValue(final Part c) {
            return ((SpectrumSource) c).minimumFrequencyValue;
          }

          public void setValue(final Part c, final Quantity value) {
            ((SpectrumSource) c).minimumFrequencyValue = value;
          }
        };
        properties.put(minimumFrequency.key, minimumFrequency);
        // Filter order defaults to 20 and is limited to 1..100, using the same throw-before-assign
        // rule as highestHarmonic.
        filterOrder = new IntegerParam("FilterOrder", 20, "filter order") {
          public int getValue(final Part c) {
            return ((SpectrumSource) c).filterOrderValue;
          }

          public void setValue(final Part c, final int value) {
            if (value < 1 || value > 100)
              throw new NumberFormatException();
            ((SpectrumSource) c).filterOrderValue = value;
          }
        };
        // These bounds match the check in setValue above.
        filterOrder.minValue = 1;
        filterOrder.maxValue = 100;
        properties.put(filterOrder.key, filterOrder);
        // highestHarmonic is the one instance shared across calls, and it is added through
        // register instead of a direct put.
        register(highestHarmonic);
        // The default "11025" is one of the listed options. The setter stores whatever value it is
        // given without checking it against the list.
        samplingRate = new ChoiceParam("SamplingRate", "11025", "sampling rate") {
          public StringAttributeValue getValueObject(final Part c) {
            return ((SpectrumSource) c).samplingRateValue;
          }

          public void setValueObject(final Part c, final StringAttributeValue value) {
            ((SpectrumSource) c).samplingRateValue = value;
          }

          // The options are fixed, in ascending order, and do not depend on the part.
          public List<String> getOptions(final Part c) {
            return Arrays.asList("8000", "11025", "16000", "22050", "32000", "44100",
                "88200", "176400", "352800");
          }
        };
        properties.put(samplingRate.key, samplingRate);
      }
    };
  }

}
