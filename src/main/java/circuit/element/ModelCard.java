/*
 * Holds a named map of model parameters and renders them as a SPICE parameter string.
 * toSpiceString works on a copy of the map, so leaving out entries never changes the stored
 * parameters. clone gives the copy its own map, while the Quantity objects inside stay shared.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.HashMap;
import java.util.Map;

public class ModelCard implements Cloneable {
  public Map<String, Quantity> parameters;
  public String name;

  public ModelCard() {
    parameters = new HashMap<>();
  }

  public String toSpiceString() {
    final Map<String, Quantity> parameters0 = new HashMap<>(parameters);
    final double temperature = SimulatorService.instance.solverOptions.temperature;
    // For MOSFET models, W and L are left out of the string.
    if (this instanceof MosfetModel) {
      parameters0.remove("W");
      parameters0.remove("L");
    }
    final StringBuilder s = new StringBuilder();
    for (final Map.Entry<String, Quantity> e: parameters0.entrySet()) {
      final double p = e.getValue().numericValue;
      // Infinite values are skipped. A key for which isFlag returns true is written bare, and only
      // when its value is nonzero. Every other key is written as key=value, e.g. KP 0.1 gives "
      // KP=0.1". Entries follow HashMap order, so that order is not fixed.
      if (Double.isInfinite(p))
        continue;
      if (isFlag(e.getKey())) {
        if (p == 0)
          continue;
        s.append(" " + e.getKey());
      } else
        s.append(" " + e.getKey() + "=" + p);
    }
    return s.toString();
  }

  /**
   * The base class treats no key as a flag, so subclasses override this to get bare-keyword
   * output.
   */
  public boolean isFlag(final String name) {
    return false;
  }

  /**
   * Returns NaN when no "L" parameter exists.
   */
  public double getInductance() {
    final Quantity inductanceValue = parameters.get("L");
    return inductanceValue == null ? Double.NaN : inductanceValue.numericValue;
  }

  public Object clone() {
    try {
      final ModelCard copy = (ModelCard) super.clone();
      // Without a new map the clone would share the original's parameter map, and changes to one
      // would show in the other.
      copy.parameters = new HashMap<>(parameters);
      return copy;
    } catch (final CloneNotSupportedException e) {
      throw new AssertionError();
    }
  }

}
