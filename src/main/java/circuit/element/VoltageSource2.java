/*
 * Voltage source whose unit text is "V" and which adds a series resistance, in ohms with default
 * 0.0, to the source's descriptors; that property reads and writes each part's own
 * seriesResistance field.
 */
package circuit.element;

import app.automaton.VoltageCurrentSource;

public class VoltageSource2 extends IndependentSource {
  public static ComponentProperty seriesResistanceParam =
      new ComponentProperty("SeriesResistance", "Ω", Double.valueOf(0.0)) {
    @Override
    public Quantity getValue(Part part) {
      return ((VoltageSource2)(part)).seriesResistance;
    }

    @Override
    public void setValue(Part part, Quantity value) {
      ((VoltageSource2)(part)).seriesResistance = value;
    }
  };

  public boolean seriesResistanceAdded;
  public Quantity seriesResistance;

  @Override
  public String getUnit2() {
    return "V";
  }

  @Override
  public PropertyRegistry createProperties() {
    return new PropertyRegistry(){{
      addDescriptors(this);
      // The first build always includes the series resistance, because seriesResistanceAdded is
      // set only afterwards; later builds drop it only when the mode is BEHAVIORAL_SOURCE.
      if (mode != VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE ||
          !seriesResistanceAdded)
        register(seriesResistanceParam);
      seriesResistanceAdded = true;
    }};
  }
}
