package app.circuit.parts;

import app.circuit.element.TristateBufferElement;

public class TristateBuffer extends LogicGate {
  public TristateBuffer() {
    super(new TristateBufferElement());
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
    // The inverted checkbox decides whether the gate is drawn flipped. The Schmitt trigger
    // checkbox selects the secondary form.
    return ((TristateBufferElement) elementData).inverted.checked;
  }

  @Override
  public boolean isSecondary() {
    return ((TristateBufferElement) elementData).schmittTrigger.checked;
  }
}
