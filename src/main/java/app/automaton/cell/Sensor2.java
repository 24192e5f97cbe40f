package app.automaton.cell;

/**
 * Sensor2: ThresholdDetector with a 1.4 V threshold and no hysteresis.
 */
public class Sensor2 extends ThresholdDetector {

    /**
     * Return threshold voltage.
     * @return 1.4 volts
     */
    @Override
    public double getThreshold() {
        // Constant. It does not depend on any node or setting.
        return 1.4;
    }

    /**
     * Return hysteresis window.
     * @return 0.0 volts
     */
    @Override
    public double getHysteresis() {
        return 0.0;
    }
}
