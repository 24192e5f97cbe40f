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
    this.children = new CircuitElement[] {this, state, vee, vcc};
    // Pairs outer pins 1 to 3 with inner pins 1, 2 and 5, and the VCC and VEE nodes with inner
    // pins 3 and 4.
    this.loops = new PartPin[][] {
        {new PartPin(this, 1), new PartPin(state, 1)},
        {new PartPin(this, 2), new PartPin(state, 2)},
        {new PartPin(this, 3), new PartPin(state, 5)},
        {new PartPin(vcc, 1), new PartPin(state, 3)},
        {new PartPin(vee, 1), new PartPin(state, 4)}
    };
  }

  @Override public void loadParameters() {
    // part must hold SupplyNetParams; any other type throws ClassCastException.
    SupplyNetParams props = (SupplyNetParams) node;
    vcc.setName(props.vccNet.displayText);
    vee.setName(props.veeNet.displayText);
  }

  @Override public CircuitState getSolverState() {
    return state.solverState;
  }

  @Override public boolean isCompiledCurrent() {
    return state.isCompiledCurrent();
  }

  @Override public boolean hasBody() {
    return state.hasBody();
  }

  @Override public boolean containsNode(Node net) {
    return state.containsNode(net);
  }

  @Override public Object clone() {
    PowerSupplyCircuit target = (PowerSupplyCircuit) super.clone();
    // Re-points the copy's fields at the entries with matching indexes in target.children, which
    // assumes super.clone() keeps the element order.
    for (int i = 0; i < children.length; i++) {
      if (children[i] == vcc) {
        target.vcc = (Node) target.children[i];
      }
      if (children[i] == vee) {
        target.vee = (Node) target.children[i];
      }
    }
    for (int i = 0; i < children.length; i++) {
      if (children[i] == state) {
        target.state = (SubcircuitModel) target.children[i];
      }
    }
    return target;
  }

  @Override public int[] getPinIndexes() {
    return PIN_INDEXES;
  }
}
