/*
 * Models a tri-state buffer: pin 1 is the data input, pin 2 the enable, pin 3 the ground
 * reference, and the output goes through the portOne/portTwo resistor pair. Each evaluate turns
 * both inputs into logic levels, XORed with outputLevel and lastIn. It re-sets the resistors only
 * when the enable changed or, while enabled, the data changed. Enabled, one resistor drops to 1
 * ohm depending on the data level; disabled, both sit at 12 Mohm and the output floats.
 */
package app.automaton.cell;

import app.automaton.Element2;
import app.automaton.Evaluable;
import app.circuit.element2.Resistor;

import com.taldavan.circuitsafari.SimulatorService;

public class WordPairChip extends Element2 implements Evaluable {

	/**
	 * inputOne and lastOut hold the data and enable levels from the previous evaluate.
	 */
	public boolean inputOne;
	public boolean outputLevel;
	public boolean fastMode;
	public boolean lastIn;
	public boolean lastOut;
	public Resistor portOne;
	public Resistor portTwo;
	public ThresholdDetector pinOne;
	public ThresholdDetector pinTwo;

    public WordPairChip(Resistor one, Resistor two) {
        portOne = one;
        portTwo = two;
        // fastMode is still false here, so the constructor always uses HalfDelayModel; only
        // clone honours fastMode.
        pinOne = fastMode ? new ScaledDelayModel() : new HalfDelayModel();
        pinTwo = new HalfDelayModel();
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_4;
    }

    @Override
    public String getType() {
        return "U";
    }

    @Override
    public int[] getPinMap(int i) {
        return Element2.NO_PINS;
    }

	@Override
	public void setRange(double lowVoltage, double highVoltage) {
            // The buffer starts with both remembered levels low and the output floating.
            lastOut = inputOne = false;

            pinOne.randomizeState();

            portOne.setResistance(1.2E07);
            portTwo.setResistance(1.2E07);
        }

        @Override
        public double evaluate() {

            boolean currentOut;
            boolean mirrorIn;
            double drive;
            double groundVoltage = pins[3].node.nextVoltage;
            currentOut = outputLevel ^ pinOne.update(pins[1].node.nextVoltage - groundVoltage);
            mirrorIn = pinTwo.update(pins[2].node.nextVoltage - groundVoltage) ^ lastIn;

            // drive is 1 when the enable changed, or when it was already on and the data flipped.
            // For example, enable on in both steps with data going from false to true gives 1.
            drive = Math.max(lastOut && inputOne != currentOut ? 1 : 0,
                    lastOut == mirrorIn ? 0 : 1);
            inputOne = currentOut;
            lastOut = mirrorIn;

            if (drive != 0.0) {
                // While enabled, one side conducts depending on the input; otherwise both are open.
                if (mirrorIn) {
                    if (!currentOut) {
                        portOne.setResistance(1.2E07);
                        portTwo.setResistance(1.0);
                    } else {
                        portOne.setResistance(1.0);
                        portTwo.setResistance(1.2E07);
                    }
                } else {
                    portOne.setResistance(1.2E07);
                    portTwo.setResistance(1.2E07);
                }
                SimulatorService.instance.requestUpdate();
            }
            return drive;
        }

    /**
     * New detectors keep the copy's threshold state separate from the original, and here pinOne's
     * kind follows fastMode.
     */
    @Override
    public Object clone() {
        WordPairChip clone = (WordPairChip) super.clone();
		clone.pinOne = fastMode ? new ScaledDelayModel() : new HalfDelayModel();
		clone.pinTwo = new HalfDelayModel();
        return clone;
    }

}
