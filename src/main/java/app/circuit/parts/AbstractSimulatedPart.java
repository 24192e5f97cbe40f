/*
 * Base for parts backed by a subcircuit element and a SubcircuitModel. The display name is the
 * element's suffix, and the label text is stored in the element's file property.
 */
package app.circuit.parts;

import app.automaton.SubcircuitModel;
import app.circuit.editor.CircuitState;
import circuit.element.SubcircuitElement;

public abstract class AbstractSimulatedPart extends CircuitElement {
  public AbstractSimulatedPart(SubcircuitElement e) {
    super(e);
  }

  @Override public String getDisplayName() {
    return elementData.getSuffix();
  }

  public void setLabelText(String value) {
    SubcircuitElement e = (SubcircuitElement) elementData;
    setLabelProperty(SubcircuitElement.fileProperty, value);
  }

  public SubcircuitModel getModel2() {
    // Throws ClassCastException if the element's circuit is not a SubcircuitModel. getLabelStyle
    // and setLabelStyle go through this cast to read and write its solverState.
    return (SubcircuitModel) elementData.circuit;
  }

  public CircuitState getLabelStyle() {
    return getModel2().solverState;
  }

  public void setLabelStyle(CircuitState value) {
    getModel2().solverState = value;
  }

  @Override public void invalidateShape() {
    dirty = true;
  }
}
