/*
 * P-channel MOSFET symbol whose element data is a PMosfet with its substrate pin value set to
 * true. The constructor chooses the simulation model from the running SimulatorService:
 * MosfetCompound when compound models are enabled, ForwardChain otherwise.
 */
package app.circuit.parts;

import circuit.element.BooleanValue;
import circuit.element.Mosfet;
import circuit.element.PMosfet;
import circuit.element.StringAttributeValue;

import app.signal.chain.ForwardChain;
import app.signal.chain.MosfetCompound;

import com.taldavan.circuitsafari.SimulatorService;

public class PChannelFourPinMosfetComponent extends AbstractMosfetSymbol {

	public PChannelFourPinMosfetComponent() {
		super(createPMosfet());
        // The null check lets construction proceed without a service instance, falling back to
        // ForwardChain.
        SimulatorService sc = SimulatorService.instance;
		setModel((sc != null && sc.useCompoundModels()) ?
				new MosfetCompound(false) :
				new ForwardChain());
	}

	private static Mosfet createPMosfet() {
		Mosfet part = new PMosfet();
		// The substrate value is stored both as the boolean true and as the attribute string
		// "true".
		part.substratePinValue = new BooleanValue(true, new StringAttributeValue("true"));
		return part;
	}

	@Override
	public boolean isFlipped() {
		return false;
	}

	@Override
	public String getComponentName() {
		return "PChannelFourPinMosfet";
	}
}
