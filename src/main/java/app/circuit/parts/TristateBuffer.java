/*
 * Logic-gate part whose flipped and secondary states come straight from the LogicGate2 element's
 * inverted and Schmitt-trigger flags.
 */
package app.circuit.parts;

import circuit.element.LogicGate2;

public class TristateBuffer extends LogicGate {
  public TristateBuffer() {
    super(new LogicGate2());
  }

  @Override
  public String getComponentName() {
    return "TristateBuffer";
  }

  @Override
  public String getWikiUrl() {
    return "https://en.wikipedia.org/wiki/Digital_buffer#Tri-State_Digital_Buffer";
  }

  @Override
  public boolean isFlipped() {
    return ((LogicGate2) elementData).inverted.enabled;
  }

  @Override
  public boolean isSecondary() {
    return ((LogicGate2) elementData).schmittTrigger.enabled;
  }
}
