/*
 * Base for switch parts, which are always emissive and report closed when the SwitchElement's
 * switched state is enabled.
 */
package app.circuit.parts;

import circuit.element.SwitchElement;

public abstract class AbstractSwitch extends CircuitElement {

  public AbstractSwitch(SwitchElement elementData) {
    super(elementData);
  }

  @Override public boolean isEmissive() {
    return true;
  }

  @Override public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Switch";
  }

  public boolean isClosed() {
    SwitchElement component = (SwitchElement) elementData;
    // This cast fails with ClassCastException if elementData is not a SwitchElement.
    return component.switchedState.enabled;
  }
}
