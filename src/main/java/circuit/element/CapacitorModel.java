/*
 * Describes a capacitor as a set of named, unit-bearing properties backed by its public Quantity
 * fields, plus a type choice that also sets capacitorType. createProperties builds a new registry
 * each time and, while doing so, reassigns most of the static property handles. The series
 * inductance, resonant frequency and inductor shunt resistance handles are created once with the
 * class and reused. The resonant frequency is never stored: it is computed from capacitance and
 * inductance, and setting it rewrites inductance. The static accessors and fluent setters need
 * createProperties to have run at least once, because that is where their handles are assigned.
 */
package circuit.element;

import app.circuit.parts.CapacitorPart;

import app.util.PaintUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CapacitorModel extends TemperatureParams {
    public static ComponentProperty parallelResistanceProperty;
    public static ComponentProperty parallelCapacitanceProperty;
    public static ComponentProperty capacitanceToGroundProperty;
    public static ComponentProperty seriesResistanceProperty;
    public static ComponentProperty getCapacitanceProperty() {
        return capacitanceProperty;
    }

    /**
     * Writes through the property handle rather than the field, using the handle's own unit, and
     * returns this so calls chain, e.g. setCapacitance(1e-6).setSeriesResistance(0.1).
     */
    public CapacitorModel setCapacitance(double capacitance) {
        capacitanceProperty.setValue(this, new Quantity(capacitance, capacitanceProperty.unit));
        return this;
    }

    public CapacitorModel setSeriesResistance(double seriesResistance) {
        seriesResistanceProperty.setValue(this, new Quantity(seriesResistance, seriesResistanceProperty.unit));
        return this;
    }

    /**
     * Returns whichever capacitance handle createProperties assigned most recently.
     */
    @Override
    public ElementProperty valueProperty() {
        return capacitanceProperty;
    }
    /**
     * Derived value f = 1 / (2π·sqrt(L·C)). With C = 1e-6 F and L = 1e-9 H, sqrt(1e-15) ≈ 3.16e-8,
     * which gives about 5.03 MHz. The default text is Infinity because zero inductance means no
     * resonance.
     */
    public static ComponentProperty seriesResonantFrequencyProperty = new ComponentProperty("SeriesResonantFrequency", "Hz", "Infinity") {

        @Override
        public Quantity getValue(Part part) {
            CapacitorModel model = (CapacitorModel) part;
            double capacitance = model.capacitance.asDouble();
            double inductance = model.inductance.asDouble();
            // Zero inductance reports positive infinity directly, whatever the capacitance.
            if (inductance == 0)
                return new Quantity(Double.POSITIVE_INFINITY, "Hz");
            return new Quantity(1 / (2 * Math.PI * Math.sqrt(inductance * capacitance)), "Hz");
        }

        @Override
        public void setValue(Part part, Quantity value) {
            // Inverts the formula as L = 1 / ((2πf)²·C). Setting 5.03e6 Hz with C = 1e-6 F gives
            // (3.16e7)² ≈ 1.0e15, times 1e-6 is 1.0e9, so L ≈ 1e-9 H.
            CapacitorModel model = (CapacitorModel) part;
            // Uses the capacitance held at this moment, so capacitance must be set before the
            // frequency for the derived inductance to match it.
            double capacitance = model.capacitance.asDouble();
            double resonantFrequency = value.asDouble();
            // An infinite frequency maps back to zero inductance, the reverse of the getter's zero
            // case.
            if (Double.isInfinite(resonantFrequency))
                model.inductance = new Quantity(0.0, "H");
            else {
                double inductance = 1 / (Math.pow(2 * Math.PI * resonantFrequency, 2) * capacitance);
                // A NaN result, such as from a NaN frequency or capacitance, leaves the stored
                // inductance as it was. Zero capacitance with a finite frequency gives an infinite
                // inductance, which is stored.
                if (!Double.isNaN(inductance))
                    model.inductance = new Quantity(inductance, "H");
            }
        }
    };
    public static ComponentProperty initialConditionProperty;
    public static ComponentProperty getInitialConditionProperty() {
        return initialConditionProperty;
    }

    public static ComponentProperty getParallelResistanceProperty() {
        return parallelResistanceProperty;
    }

    public static ComponentProperty getSeriesResistanceProperty() {
        return seriesResistanceProperty;
    }

    /**
     * Built once when the class initializes and registered into every registry that
     * createProperties returns, so all registries share this one instance. The default is infinite
     * resistance.
     */
    public static ComponentProperty inductorShuntResistanceProperty = new ComponentProperty("InductorShuntResistance", "\u03A9", Double.POSITIVE_INFINITY) {

        @Override
        public Quantity getValue(Part part) {
            return ((CapacitorModel) part).shuntResistance;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            ((CapacitorModel) part).shuntResistance = value;
        }
    };
    /**
     * Shared in the same way as the shunt handle. Its field is the inductance that the resonant
     * frequency property reads and rewrites.
     */
    public static ComponentProperty seriesInductanceProperty = new ComponentProperty("SeriesInductance", "H", "0") {

        @Override
        public Quantity getValue(Part part) {
            return ((CapacitorModel) part).inductance;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            ((CapacitorModel) part).inductance = value;
        }
    };
    /**
     * Assigned only inside createProperties, and replaced by a new instance on each call.
     */
    public static ComponentProperty capacitanceProperty;

    public static ChoiceParam typeProperty;
    /**
     * type keeps the text as chosen. capacitorType keeps its mapped enum, which changes only when
     * the name is recognized.
     */
    public StringAttributeValue type;
    public CapacitorPart.CapacitorType capacitorType;
    public Quantity capacitance;
    public Quantity inductance;
    public Quantity shuntResistance;
    public Quantity initialCondition;
    public Quantity seriesResistance;
    public Quantity parallelResistance;
    public Quantity parallelCapacitance;
    public Quantity capacitanceToGround;

    /**
     * Registration order here is the order in which the properties are iterated, because the
     * registry keeps insertion order.
     */
    @Override
    public PropertyRegistry createProperties() {
        // A fresh registry is built on every call
        PropertyRegistry properties1 = new PropertyRegistry() {
            {
                register(typeProperty = new ChoiceParam("Type", "standard", "capacitor type") {

                    @Override
                    public StringAttributeValue getValueObject(Part p) {
                        return ((CapacitorModel) p).type;
                    }

                    @Override
                    public void setValueObject(Part p, StringAttributeValue newValue) {
                        CapacitorModel model = (CapacitorModel) p;
                        // The text is stored first, so an unrecognized name is still kept as type
                        // while capacitorType keeps its previous value.
                        model.type = newValue;
                        CapacitorPart.CapacitorType newType = null;
                        // Matching is case-insensitive through English upper-casing, so
                        // "Polarized" selects POLARIZED. Where default sits in the switch has no
                        // effect on which case matches.
                        switch (PaintUtil.upperCase(newValue.displayText, Locale.ENGLISH)) {
                            case "STANDARD":
                                newType = CapacitorPart.CapacitorType.STANDARD;
                                break;
                            case "PRESET":
                                newType = CapacitorPart.CapacitorType.PRESET;
                                break;
                            default:
                                break;
                            case "POLARIZED":
                                newType = CapacitorPart.CapacitorType.POLARIZED;
                                break;
                            case "VARIABLE":
                                newType = CapacitorPart.CapacitorType.VARIABLE;
                                break;
                        }
                        if (newType != null)
                            model.capacitorType = newType;
                    }

                    @Override
                    public List<String> getOptions(Part part) {
                        // These four options upper-case to exactly the four case labels above.
                        return Arrays.asList("standard", "polarized", "preset", "variable");
                    }

                });

                register(capacitanceProperty = new ComponentProperty("Capacitance", "F", "0") {

                    @Override
                    public Quantity getValue(Part part) {
                        return ((CapacitorModel) part).capacitance;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((CapacitorModel) part).capacitance = value;
                    }
                });

                register(seriesResistanceProperty = new ComponentProperty("SeriesResistance", "\u03A9", "0") {

                    @Override
                    public Quantity getValue(Part part) {
                        return ((CapacitorModel) part).seriesResistance;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((CapacitorModel) part).seriesResistance = value;
                    }
                });

                // These three are the shared class-level instances, registered as they are rather
                // than recreated.
                register(seriesInductanceProperty);
                register(seriesResonantFrequencyProperty);
                register(inductorShuntResistanceProperty);

                register(parallelResistanceProperty = new ComponentProperty("ParallelResistance", "\u03A9", Double.POSITIVE_INFINITY) {

                    @Override
                    public Quantity getValue(Part part) {
                        return ((CapacitorModel) part).parallelResistance;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((CapacitorModel) part).parallelResistance = value;
                    }
                });

                register(parallelCapacitanceProperty = new ComponentProperty("ParallelCapacitance", "F", "0") {

                    @Override
                    public Quantity getValue(Part part) {
                        return ((CapacitorModel) part).parallelCapacitance;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((CapacitorModel) part).parallelCapacitance = value;
                    }
                });

                register(capacitanceToGroundProperty = new ComponentProperty("CapacitanceToGround", "F", "0") {

                    @Override
                    public Quantity getValue(Part part) {
                        return ((CapacitorModel) part).capacitanceToGround;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((CapacitorModel) part).capacitanceToGround = value;
                    }
                });

                register(initialConditionProperty = new ComponentProperty("InitialCondition", "V", "0") {

                    @Override
                    public Quantity getValue(Part p) {
                        return ((CapacitorModel) p).initialCondition;
                    }

                    @Override
                    public void setValue(Part p, Quantity v) {
                        ((CapacitorModel) p).initialCondition = v;
                    }
                });
            }
        };
        // addDescriptors receives the registry only after every capacitor entry has been
        // registered.
        addDescriptors(properties1);
        return properties1;
    }
}
