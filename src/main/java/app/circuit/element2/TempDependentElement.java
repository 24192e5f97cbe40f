/*
 * Shared base for elements whose value depends on temperature. loadTempCoefficients reads tc1, tc2
 * and the temperature quantity from the model. evaluate tracks the temperature and returns its
 * relative change. applyTempCorrection scales a value by a quadratic factor around the nominal
 * temperature, so subclasses call evaluate first to have the factor use the latest temperature.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.Evaluable;
import app.automaton.RestartElement;
import app.circuit.element.BaseMeter;
import app.expr.EvalException;
import circuit.element.Quantity;
import circuit.element.TemperatureParams;
import com.taldavan.circuitsafari.SimulatorService;
import java.util.ArrayList;
import java.util.List;

public abstract class TempDependentElement extends BaseMeter implements Evaluable, RestartElement {
    public double tc1;

    public double tc2;

    public Quantity modelQuantity;

    public double temperature;

    public double currentValue;

    /** Elements whose currents the value expression reads (I() functions). */
    public List<CircuitElement> dependencies = new ArrayList<>();

    @Override
    public double evaluate() throws EvalException {
        // With both coefficients zero, temperature is not tracked and stays unchanged.
        if (tc1 == 0 && tc2 == 0) {
            return 0;
        }
        TemperatureParams params = (TemperatureParams) node;
        double value;
        // When modelQuantity's text is empty, currentValue, which subclasses set in setRange, is
        // used instead.
        if ("".equals(modelQuantity.text)) {
            value = this.currentValue;
        } else {
            try {
                value = modelQuantity.parsedValue.evaluate(simulator);
            } catch (EvalException e) {
                e.printStackTrace();
                throw e;
            }
        }
        double err = temperature - value;
        double previous = temperature;
        temperature = value;
        // No change returns 0, which also avoids 0/0 when both temperatures are zero.
        if (err == 0) {
            return 0;
        }
        // The ratio is |change| / max(|old|, |new|).
        // Example: 27 then 30 gives 3/30 = 0.1. A new value of 0 after a nonzero one gives
        // 1.
        return Math.abs(err) / Math.max(Math.abs(value), Math.abs(previous));
    }

    // quadratic temperature correction around the simulator's nominal temperature
    public double applyTempCorrection(double a) throws EvalException {
        if (tc1 == 0 && tc2 == 0) {
            return a;
        }
        SimulatorService service = SimulatorService.instance;
        if (service == null) {
            throw new EvalException("SimulatorService is not running");
        }
        double delta = temperature - service.solverOptions.nominalTemperature;
        // The factor is 1 + tc1·Δ + tc2·Δ² in Horner form. For example, tc1 = 0.004, tc2 = 0 and Δ
        // = 100 scale 1000 to 1400.
        return ((tc2 * delta + tc1) * delta + 1.0) * a;
    }

    public void loadTempCoefficients(TemperatureParams params) {
        tc1 = TemperatureParams.tempCoefficient1Property.getValue(params).numericValue;
        tc2 = TemperatureParams.tempCoefficient2Property.getValue(params).numericValue;
        this.modelQuantity = params.temperatureValue;
    }
}
