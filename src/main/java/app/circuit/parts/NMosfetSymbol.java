/*
 * Builds an N-channel MOSFET symbol whose model is a MosfetCompound when the simulator service
 * asks for compound models, and a ReversedChain otherwise, including when no service exists.
 */
package app.circuit.parts;

import circuit.element.NMosfetElement;
import app.signal.chain.MosfetCompound;
import app.signal.chain.ReversedChain;

import com.taldavan.circuitsafari.SimulatorService;

public class NMosfetSymbol extends AbstractMosfetSymbol {

	public NMosfetSymbol() {
		super(new NMosfetElement());

		if (SimulatorService.instance == null ||
				!SimulatorService.instance.useCompoundModels())
			setModel(new ReversedChain());
		else
			setModel(new MosfetCompound(true));
	}

	@Override
	public boolean isFlipped() {
		return true;
	}

	@Override
	public String getTypeName() {
		// Only the type name varies with hasOutputLabel; the component name stays fixed.
		return (hasOutputLabel()) ? "NChannelMosfetWithBulk" : "NChannelMosfet";
	}

	@Override
	public String getComponentName() {
		return "NChannelMosfet";
	}

}
