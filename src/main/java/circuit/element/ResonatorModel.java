/*
 * Resonator part whose parameters are kept in instance fields: a parallel-resonance flag,
 * frequency, ESR, and motion, shunt and load capacitances. They are edited through a registry that
 * createProperties rebuilds on every call. Each build creates new property objects and publishes
 * them through the static fields, so those fields point to the latest build, whichever part made
 * it. Whether the load capacitance entry appears depends on the part's state at build time,
 * tracked with paramsBuilt.
 */
package circuit.element;

public class ResonatorModel extends Part {
    public BooleanValue parallelResonantValue;
    public Quantity frequencyValue;
    public Quantity esrValue;
    public Quantity motionCapacitanceValue;
    public Quantity shuntCapacitanceValue;
    public Quantity loadCapacitanceValue;
    /**
     * False until the first registry build finishes; it decides whether the parallel-resonance
     * flag is consulted for the load capacitance entry.
     */
    public boolean paramsBuilt;
    public static ComponentProperty esr;
    public static ComponentProperty frequency;
    public static ComponentProperty loadCapacitance;
    public static BooleanProperty parallelResonant;
    public static ComponentProperty motionCapacitance;
    public static ComponentProperty shuntCapacitance;

    /**
     * Returns the static Frequency property, which is null until createProperties has run and then
     * refers to the most recent build.
     */
    public ElementProperty valueProperty() {
        return frequency;
    }

    public PropertyRegistry createProperties() {
        return new PropertyRegistry() {
            {
                // Standard properties are added before the resonator entries.
                Part.addStandardProperties(this);
                BooleanProperty parallelResonantProperty = new BooleanProperty("IsParallelResonant", true, "false", "true", "is parallel resonant") {
                    public BooleanValue getFlag(Part part) {
                        return ((ResonatorModel)part).parallelResonantValue;
                    }

                    public void setFlag(Part part, BooleanValue value) {
                        ((ResonatorModel)part).parallelResonantValue = value;
                    }
                };
                ResonatorModel.parallelResonant = parallelResonantProperty;
                properties.put(parallelResonantProperty.key, parallelResonantProperty);
                // Default is 8E6 Hz, that is 8 MHz, given as a Double, while Esr takes its default
                // as the string "30".
                ComponentProperty frequencyProperty = new ComponentProperty("Frequency", "Hz", Double.valueOf(8E6), "parallel resonant frequency") {
                    public Quantity getValue(Part part) {
                        return ((ResonatorModel)part).frequencyValue;
                    }

                    public void setValue(Part part, Quantity value) {
                        ((ResonatorModel)part).frequencyValue = value;
                    }
                };
                ResonatorModel.frequency = frequencyProperty;
                properties.put(frequencyProperty.key, frequencyProperty);
                ComponentProperty esrProperty = new ComponentProperty("Esr", "Ω", "30", "equivalent series resistance") {
                    public Quantity getValue(Part part) {
                        return ((ResonatorModel)part).esrValue;
                    }

                    public void setValue(Part part, Quantity esrValue) {
                        ((ResonatorModel)part).esrValue = esrValue;
                    }
                };
                ResonatorModel.esr = esrProperty;
                properties.put(esrProperty.key, esrProperty);
                // Motion and shunt capacitance use the constructor without a tooltip; their
                // defaults are 1.8e-14 F and 4.5e-12 F.
                ComponentProperty motionCapacitanceProperty = new ComponentProperty("MotionCapacitance", "F", Double.valueOf(1.8e-14)) {
                    public Quantity getValue(Part part) {
                        return ((ResonatorModel)part).motionCapacitanceValue;
                    }

                    public void setValue(Part part, Quantity value) {
                        ((ResonatorModel)part).motionCapacitanceValue = value;
                    }
                };
                ResonatorModel.motionCapacitance = motionCapacitanceProperty;
                properties.put(motionCapacitanceProperty.key, motionCapacitanceProperty);
                ComponentProperty shuntCapacitanceProperty = new ComponentProperty("ShuntCapacitance", "F", Double.valueOf(4.5e-12)) {
                    public Quantity getValue(Part part) {
                        return ((ResonatorModel)part).shuntCapacitanceValue;
                    }

                    public void setValue(Part part, Quantity value) {
                        ((ResonatorModel)part).shuntCapacitanceValue = value;
                    }
                };
                ResonatorModel.shuntCapacitance = shuntCapacitanceProperty;
                properties.put(shuntCapacitanceProperty.key, shuntCapacitanceProperty);
                // load capacitance is only offered for parallel resonance once the set has been built
                if (!paramsBuilt || parallelResonantValue.enabled) {
                    ComponentProperty loadCapacitanceProperty = new ComponentProperty("LoadCapacitance", "F", Double.valueOf(1.8e-11)) {
                        public Quantity getValue(Part part) {
                            return ((ResonatorModel)part).loadCapacitanceValue;
                        }

                        public void setValue(Part part, Quantity value) {
                            ((ResonatorModel)part).loadCapacitanceValue = value;
                        }
                    };
                    ResonatorModel.loadCapacitance = loadCapacitanceProperty;
                    properties.put(loadCapacitanceProperty.key, loadCapacitanceProperty);
                }
                // Set after all entries, so only the next build of this part consults the flag.
                paramsBuilt = true;
            }
        };
    }
}
