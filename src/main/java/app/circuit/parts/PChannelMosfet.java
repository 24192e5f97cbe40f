package app.circuit.parts;

import circuit.element.Mosfet;
import circuit.element.MosfetModel;
import circuit.element.PMosfet;
import app.signal.chain.ForwardChain;
import app.signal.chain.MosfetCompound;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * P-channel MOSFET.
 */
public class PChannelMosfet extends AbstractMosfetSymbol {
    public PChannelMosfet() {
        super(createPMosfet());

        SimulatorService service = SimulatorService.instance;
        // The model is picked once, here. MosfetCompound is used only when the service exists and
        // asks for compound models; otherwise ForwardChain is used.
        setModel(service != null && service.useCompoundModels()
                ? new MosfetCompound(false)
                : new ForwardChain());
    }

    @Override
    public String getTypeName() {
        return hasOutputLabel() ? "PChannelMosfetWithBulk" : "PChannelMosfet";
    }

    @Override
    public boolean isFlipped() {
        return false;
    }

    /**
     * Initializes the p-channel transistor.
     *
     * @return A new PMOS transistor.
     */
    private static Mosfet createPMosfet() {
        Mosfet pMosfet = (Mosfet) new PMosfet().clone();
        // Stored as the string "-2.0" through the property setter, not as a number.
        pMosfet.setPropertyValue(MosfetModel.resistanceProperty, Double.toString(-2.0));
        return pMosfet;
    }

    @Override
    public String getComponentName() {
        return "PChannelMosfet";
    }
}
