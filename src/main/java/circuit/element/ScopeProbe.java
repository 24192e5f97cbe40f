/*
 * Scope probe element that measures either a voltage or, as a current clamp, currents. Its
 * registry holds the clamp flag, units and an Equation property whose choices come from the live
 * Voltmeter attached as its circuit. Switching the clamp flag resets units to A or V and applies
 * the first available equation. initialized marks that a registry has been built, and getUnit
 * reads units only after that.
 */
package circuit.element;

import app.tasks.TextUtil;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.NetNameSymbol;
import app.circuit.element.Voltmeter;
import app.automaton.CircuitSolver.Node;
import com.taldavan.circuitsafari.FullscreenActivity;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ScopeProbe extends ActiveElementBase {
    public static ChoiceParam UNITS = new ChoiceParam("Units", "UnitsOfMeasurement", "", "units of measurement") {
        @Override
        public StringAttributeValue getValueObject(Part part) {
            return ((ScopeProbe)part).units;
        }

        @Override
        public void setValueObject(Part part, StringAttributeValue value) {
            ((ScopeProbe)part).units = value;
        }
    };
    /**
     * The clamp flag's setter keeps units and equation consistent with the probe mode.
     */
    public static BooleanProperty CURRENT_CLAMP = new BooleanProperty("IsCurrentClamp", false, "false", "true", "scope probe is a current clamp") {
        @Override
        public BooleanValue getFlag(Part part) {
            return ((ScopeProbe)part).clampState;
        }

        @Override
        public void setFlag(Part part, BooleanValue value) {
            ScopeProbe probe = (ScopeProbe)part;
            // switching between voltage probe and current clamp resets the units and picks the first available equation
            if (value.usesModelFile()) {
                BooleanValue old = probe.clampState;
                // A reset happens when no earlier flag exists, the earlier one fails
                // usesModelFile, or the enabled state differs. For example, turning a voltage
                // probe into a clamp sets units to A and applies the first sorted current choice.
                if (old == null || !old.usesModelFile() || probe.clampState.enabled != value.enabled) {
                    probe.units = new StringAttributeValue(value.enabled ? "A" : "V");
                    // The new flag is stored before getChoices, because getChoices reads
                    // clampState.enabled to decide between current and voltage choices.
                    probe.clampState = value;
                    List<String> list = probe.equation.getChoices(probe);
                    if (!list.isEmpty()) {
                        probe.equation.apply(probe, list.iterator().next());
                    }
                }
            }
            probe.clampState = value;
        }
    };
    public BooleanValue clampState;
    public StringAttributeValue units;
    public Quantity equationValue;
    public ComponentProperty equation;
    /**
     * Set at the end of the first registry build; getUnit depends on it.
     */
    public boolean initialized;

    @Override
    public String getUnit() {
        // Until a registry has been built this returns an empty string without reading units.
        // Afterwards it returns the units display text with Java escapes undone.
        return initialized ? TextUtil.unescapeJava(this.units.displayText) : "";
    }

    private class ProbeParameterSet extends PropertyRegistry {
        ProbeParameterSet() {
            register(CURRENT_CLAMP);
            register(UNITS);
            // On the first build getUnit runs while initialized is still false, so Equation is
            // created with an empty unit string. A later rebuild uses the current units.
            ScopeProbe.this.equation = new ComponentProperty("Equation", getUnit(), "0") {
                @Override
                public List<String> getChoices(Part part) {
                    ScopeProbe probe = (ScopeProbe)part;
                    // Choices exist only when the probe's circuit is an active Voltmeter;
                    // otherwise the method falls through to an empty list.
                    Voltmeter meter = (Voltmeter)probe.circuit;
                    if (meter != null && meter.active) {
                        if (probe.clampState.enabled) {
                            CircuitState state = meter.simulator;
                            // Takes the pin set of the scope net at the simulator's current
                            // connection layer.
                            Set<Pin> pins = state.getConnectionLayer(state.currentIndex).get(FullscreenActivity.instance.scopeNetIndex);
                            ArrayList<String> choices = new ArrayList<>();
                            for (Pin pin : pins) {
                                ElementInterface element = state.findPart(pin.getReferenceDesignator());
                                // Skips pins belonging to a Voltmeter, and pin 2 of a
                                // NetNameSymbol; pin 1 of a NetNameSymbol still yields an I(label,
                                // pin label) choice.
                                if (!(element instanceof Voltmeter) && (!(element instanceof NetNameSymbol) || pin.pinNumber != 2)) {
                                    choices.add(PaintUtil.newBuilder("I(").append(element.getLabel()).append(", ").append(element.labelFor(pin.pinNumber)).append(")").toString());
                                }
                            }
                            // Sorted with TextUtil.compareNatural rather than plain string order,
                            // so the first choice is stable for the reset in the clamp setter.
                            Collections.sort(choices, new Comparator() {
                                public int compare(Object o1, Object o2) {
                                    return TextUtil.compareNatural((String)o1, (String)o2);
                                }
                            });
                            return choices;
                        }
                        // In voltage mode the only choice is V(net name) for the node the meter
                        // reports at index 1. If that node is null the list is empty.
                        Node node = meter.getMeterAt(1);
                        if (node != null) {
                            return Collections.singletonList(PaintUtil.newBuilder("V(").append(node.alias.netName).append(")").toString());
                        }
                    }
                    return new ArrayList<>();
                }

                public Quantity getValue(Part part) {
                    return ((ScopeProbe)part).equationValue;
                }

                @Override
                public void setValue(Part part, Quantity value) {
                    ((ScopeProbe)part).equationValue = value;
                }
            };
            properties.put(ScopeProbe.this.equation.key, ScopeProbe.this.equation);
            // Descriptors from the element hierarchy are added after the probe's own three
            // entries.
            ScopeProbe.this.addDescriptors(this);
            initialized = true;
        }
    }

    public PropertyRegistry createProperties() {
        return new ProbeParameterSet();
    }
}
