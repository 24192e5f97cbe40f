package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Evaluable;
import app.automaton.RestartElement;
import app.circuit.element.PhasorElement;
import circuit.element.Quantity;
import java.util.ArrayList;
import java.util.List;

/**
 * Temperature state; Inductor fills it in loadParameters and updates previousTemp on each evaluate.
 */
public abstract class AbstractCircuitElement extends PhasorElement
        implements Evaluable, RestartElement {
    public Quantity voltageSource;
    public double tempCoef1;
    public double tempCoef2;
    public double refTemp;
    public double temperature;
    public double previousTemp;
    /** Elements whose currents the value expression reads (I() functions). */
    public List<CircuitElement> dependencies = new ArrayList<>();
}
