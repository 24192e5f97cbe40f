/*
 * Defines the distortion meter part, pairing ThdAnalyzer element data with a model class that
 * shares this class's simple name.
 */
package app.circuit.parts;

import circuit.element.ThdAnalyzer;

public class DistortionMeter extends MeterSymbol implements Measurable {

    public DistortionMeter() {
        super(new ThdAnalyzer());
        // The full package name is needed because the model class has the same simple name as this
        // class.
        setModel(new app.circuit.element.DistortionMeter());
    }

    @Override
    public String getComponentName() {
        return "DistortionMeter";
    }

    @Override
    public String getValueText() {
        // Differs from the inherited value text; hasPolarity below also turns polarity off.
        return "%D";
    }

    @Override
    public boolean hasPolarity() {
        return false;
    }

    @Override
    public String getWikiUrl() {
        return "https://en.wikipedia.org/wiki/Distortion_meter";
    }
}
