/*
 * Subclass of ActiveFilter that changes only the unit it reports, amperes ("A").
 */
package circuit.element;

public class AnalogElement extends ActiveFilter {
  public String getUnit() {
    return "A";
  }
}
