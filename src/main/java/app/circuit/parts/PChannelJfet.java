/*
 * A JFET part wrapping a PJfet element that reports itself as not flipped. Its simulation model is
 * chosen once, in the constructor, from the current simulator service settings.
 */
package app.circuit.parts;

import app.signal.chain.BaseChain;
import app.signal.chain.JfetCompound;
import circuit.element.PJfet;

import com.taldavan.circuitsafari.SimulatorService;

public class PChannelJfet extends JfetTransistor {

	public PChannelJfet() {
		super(new PJfet());
		SimulatorService service = SimulatorService.instance;
		// If no service instance exists yet, or the service declines compound models, the plain
		// BaseChain model is used. The choice is fixed for this part's lifetime.
		setModel((service != null && service.useCompoundModels()) ? new JfetCompound(false) : new BaseChain());
	}

	@Override
	public boolean isFlipped() {
		return false;
	}

	@Override
	public String getComponentName() {
		return "PChannelJfet";
	}
}
