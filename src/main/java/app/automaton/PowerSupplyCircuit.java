package app.automaton;

import circuit.element.SupplyNetParams;
import app.circuit.editor.CircuitState;

/**
 * A model for a supply voltage circuit
 */

public class PowerSupplyCircuit extends BaseCircuit {

  /**
   * Indexes of model pins to use as supply circuit pins
   */
  public static final int[] PIN_INDEXES = {1, 2, 3};
  /**
   * The inner subcircuit model of this supply circuit
   */
  public SubcircuitModel state = new SubcircuitModel();
  /**
   * The VCC node
   */
  public Node vcc;
  /**
   * The VEE node
   */
  public Node vee = new Node("VEE");

  public PowerSupplyCircuit() {
    vcc = new Node("VCC");
    // clone() finds vcc, vee and state by their positions in this array, so they must stay in it.
    this.elements = new CircuitElement[] {this, state, vee, vcc};
    // Pairs outer pins 1 to 3 with inner pins 1, 2 and 5, and the VCC and VEE nodes with inner
    // pins 3 and 4.
    this.pinMap = new PartPin[][] {
        {new PartPin(this, 1), new PartPin(state, 1)},
        {new PartPin(this, 2), new PartPin(state, 2)},
        {new PartPin(this, 3), new PartPin(state, 5)},
        {new PartPin(vcc, 1), new PartPin(state, 3)},
        {new PartPin(vee, 1), new PartPin(state, 4)}
    };
  }

  @Override public void syncVoltages() {
    // part must hold SupplyNetParams; any other type throws ClassCastException.
    SupplyNetParams props = (SupplyNetParams) part;
    vcc.setName(props.vccNet.name);
    vee.setName(props.veeNet.name);
  }

  @Override public CircuitState getState() {
    return state.circuitState;
  }

  @Override public boolean isReady() {
    return state.isReady();
  }

  @Override public Object clone() {
    PowerSupplyCircuit target = (PowerSupplyCircuit) super.clone();
    // Re-points the copy's fields at the entries with matching indexes in target.elements, which
    // assumes super.clone() keeps the element order.
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] == vcc) {
        target.vcc = (Node) target.elements[i];
      }
      if (elements[i] == vee) {
        target.vee = (Node) target.elements[i];
      }
    }
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] == state) {
        target.state = (SubcircuitModel) target.elements[i];
      }
    }
    return target;
  }

  @Override public int[] getPinIndexes() {
    return PIN_INDEXES;
  }
}
