package app.automaton;

import app.util.PaintUtil;

/**
 * An (element, pin) pair
 */

public class PartPin {

  /**
   * The element, to which the pin belongs
   */
  public CircuitElement part;
  /**
   * The pin index
   */
  public int pinIndex;

  /**
   * Creates a new instance of {@code PartPin}
   *
   * @param part     The element, to which the pin belongs
   * @param pinIndex The pin index
   */
  public PartPin(CircuitElement part, int pinIndex) {
    this.part = part;
    this.pinIndex = pinIndex;
  }

  /**
   * Tests, if this pin is the given pin of the given element
   *
   * @param part     The element to test
   * @param pinIndex The pin index to test
   *
   * @return True, if this pin is the given pin of the given element, false otherwise
   */
  public boolean matches(CircuitElement part, int pinIndex) {
    // Compares by identity, whereas equals() uses part.equals(), so the two can disagree for parts
    // with their own equality.
    return this.part == part && this.pinIndex == pinIndex;
  }

  @Override public boolean equals(Object data) {
    // The exact class match keeps equals symmetric with subclasses. part must be non-null for
    // equals, hashCode and toString.
    if ((data != null) && (PartPin.class == data.getClass())) {
      PartPin pair = (PartPin) data;
      return part.equals(pair.part) && pinIndex == pair.pinIndex;
    }
    return false;
  }

  @Override public int hashCode() {
    // Depends only on part and pinIndex, matching equals().
    int hashCode = 41 + part.hashCode();
    return hashCode * 41 + pinIndex;
  }

  @Override public String toString() {
    return PaintUtil.createBuilder("PartModelPin(").append(part.getLabel()).append(",").append(pinIndex)
        .append(")").toString();
  }
}
