/*
 * Optical display part that adds a common-anode flag after the inherited settings. Changing the
 * flag while the simulator is playing marks the circuit for recompilation.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

public class CommonAnodeDisplay extends OpticalElement {

    public BooleanValue commonAnode;

    @Override
    public PropertyRegistry createProperties() {
        return new PropertyRegistry() {
            {
                // The inherited descriptors are added first, so the flag is listed after them.
                CommonAnodeDisplay.this.addDescriptors(this);
                register(commonAnodeSetting);
            }
        };
    }

    public static BooleanProperty commonAnodeSetting = new BooleanProperty("IsCommonAnode", false, "false", "true", "is common anode") {
        @Override
        public BooleanValue getFlag(Part element) {
            return ((CommonAnodeDisplay) element).commonAnode;
        }

        @Override
        public void setFlag(Part element, BooleanValue value) {
            ((CommonAnodeDisplay) element).commonAnode = value;
            SimulatorService service = SimulatorService.instance;
            // With no service instance, or when the simulator is not playing, only the field
            // changes.
            if (service != null && service.isPlaying()) {
                service.setRecompileNeeded(true);
            }
        }
    };
}
