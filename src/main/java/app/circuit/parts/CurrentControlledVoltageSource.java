/*
 * Dependent source part with inverted input and output that writes its transresistance argument
 * into the element's value property at construction.
 */
package app.circuit.parts;

import circuit.element.TransresistanceElement;
import circuit.element.ValuedComponent;

public class CurrentControlledVoltageSource extends DependentSourceBase {
  public CurrentControlledVoltageSource(double transresistance) {
    super(new TransresistanceElement());
    setModel(new app.sim.controlled.CurrentControlledVoltageSource());
    // The value is stored as text, so 1000 becomes "1000.0" through Double.toString.
    setStringProperty(((ValuedComponent) elementData).getValueProp(), Double.toString(transresistance));
  }

  @Override
  public String getComponentName() {
    return "CurrentControlledVoltageSource";
  }

  @Override
  public boolean isInvertedInput() {
    return true;
  }

  @Override
  public boolean isInvertedOutput() {
    return true;
  }
}
