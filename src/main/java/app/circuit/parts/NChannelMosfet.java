/*
 * Four-pin N-channel MOSFET symbol that is always flipped, built on an NMosfetElement whose
 * substrate pin value is set to true.
 */
package app.circuit.parts;

import circuit.element.BooleanValue;
import circuit.element.Mosfet;
import circuit.element.NMosfetElement;
import circuit.element.StringAttributeValue;

import app.signal.chain.MosfetCompound;
import app.signal.chain.ReversedChain;

import com.taldavan.circuitsafari.SimulatorService;

public class NChannelMosfet extends AbstractMosfetSymbol {
  @Override
  public boolean isFlipped() {
    return true;
  }

  static private Mosfet createMosfet() {
    Mosfet mosfet = new NMosfetElement();
    mosfet.substratePinValue = new BooleanValue(true, new StringAttributeValue("true"));
    return mosfet;
  }
  public NChannelMosfet() {
    super(createMosfet());
    // Without a SimulatorService instance, or with compound models off, the ReversedChain model is
    // used; otherwise MosfetCompound(true).
    setModel(SimulatorService.instance == null || !SimulatorService.instance.useCompoundModels() ?
        new ReversedChain() : new MosfetCompound(true));
  }

  @Override
  public String getComponentName() {
    return "NChannelFourPinMosfet";
  }
}
