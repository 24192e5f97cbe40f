/*
 * Models a capacitor for the circuit solver. Its value is an expression that is evaluated into
 * capacitance, with a temperature correction when coefficients are set. updateCompanion turns
 * capacitance, voltage, charge and the current i into a conductance and an equivalent current, and
 * the solver reads these through getResistance, getTransferGain, getMatrixValue and isConnected.
 * setRange prepares each run, step and onEvent advance it, and getSourceName and getFileName write
 * the netlist line and later value changes. Under the TALDAVAN engine the current comes from the
 * pins instead of from the solver.
 */
package app.circuit.element2;

import app.automaton.CircuitSolver;
import app.automaton.EventElement;
import app.automaton.SimulationError;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.NumberLiteral;
import app.matrix.Complex;
import circuit.element.CapacitorModel;
import com.taldavan.circuitsafari.SimulatorService;
import java.util.ArrayList;

public class Capacitor extends TempDependentElement implements ReactiveElement, EventElement {
    /**
     * Element current. It is set by setCurrent, or from getPinEnergy(1, 2) in updateTaldavan under
     * TALDAVAN, and setRange starts it at initialVoltage; it feeds equivalentCurrent and the IC
     * value in the netlist.
     */
    public double i;

    public boolean taldavanMode;

    public double conductance;

    /**
     * True while the companion is active. updateCompanion clears it when the element is
     * suppressed, when the effective capacitance is zero, or in steady state outside taldavan
     * mode, and isConnected reports it.
     */
    public boolean valid;

    public Expression baseValue;

    /**
     * Set by getSourceName; it is false when the value expands to a literal zero, which also makes
     * getSourceName return null, and getFileName reports changes only while it is true.
     */
    public boolean reverseMode;

    /**
     * Expanded value last written to the netlist; getFileName compares against it so that each
     * change is reported once.
     */
    public Expression lastValue;

    public double capacitance;

    public Expression currentValue2;

    /**
     * Set by setRange and step; it scales conductance and equivalentCurrent and divides the
     * onEvent difference.
     */
    public double voltage;

    public double initialVoltage;

    public double lastVoltage;

    public double charge;

    /**
     * Charge given by setCharge; updateTaldavan copies it into charge, and under TALDAVAN onEvent
     * uses it as historyCurrent.
     */
    public double chargeOffset;

    public double equivalentCurrent;

    /**
     * Returned by getBranchCurrent and recomputed on every onEvent.
     */
    public double historyCurrent;

    public boolean hasTemperature;

    public boolean suppressed = false;

    public Capacitor(CapacitorModel model) {
        setProperties(model);
        loadParameters();
    }

    @Override
    public void loadParameters() {
        dependencies = new ArrayList<>();
        CapacitorModel m = (CapacitorModel) node;
        loadTempCoefficients(m);
        hasTemperature = tc1 != 0 || tc2 != 0;
        // Resolves functions in the capacitance expression and collects the elements it reads into
        // dependencies; setRange later replaces currentValue2 with a simplified copy of this.
        baseValue = m.capacitance.parsedValue.applyFunctions(simulator, dependencies);
        currentValue2 = baseValue;
        initialVoltage = m.initialCondition.numericValue;
    }

    @Override
    public void setCurrent(double current) {
        // Under TALDAVAN, i comes from updateTaldavan instead, so solver-supplied current is
        // ignored.
        if (SimulatorService.instance.engineType != CircuitSolver.EngineType.TALDAVAN)
            i = current;
    }

    @Override
    public void updateTaldavan() {
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN) {
            double value = capacitance;
            SimulatorService service = SimulatorService.instance;
            boolean steadyState = service.steadyState;
            if (taldavanMode) {
                double limit = service.minCapacitance;
                if (!steadyState) {
                    int order = value < limit ? -1 : value == limit ? 0 : 1;
                }
            }
            // Under TALDAVAN the current is read from pins 1 and 2, and charge takes the offset,
            // before the companion is rebuilt.
            i = getPinEnergy(1, 2);
            charge = chargeOffset;
            updateCompanion();
        }
    }

    public CapacitorModel copyModel() {
        return (CapacitorModel) node.clone();
    }

    public final double computeCapacitance() throws EvalException {
        return currentValue2.evaluate(simulator);
    }

    @Override
    public Complex getAdmittance() {
        Complex phasor = complexVoltage;
        // ωC, with ω = 2π·sweepValue.
        double omegaC = SimulatorService.instance.sweepValue * 6.283185307179586 * capacitance;
        double real = phasor.real;
        double imaginary = phasor.imaginary;
        // Multiplies the voltage phasor by jωC: (a + jb)(0 + jωC) = −bωC + jaωC. For example,
        // phasor 1 + 0j with ωC = 2 gives 0 + 2j.
        return new Complex(real * 0.0 - imaginary * omegaC, imaginary * 0.0 + real * omegaC);
    }

    @Override
    public void setRange(double value, double startingVoltage) throws SimulationError {
        try {
            // Each run starts from a simplified copy of baseValue.
            currentValue2 = baseValue.simplify(simulator);
            currentValue = value;
            try {
                // evaluate fills capacitance, corrected for temperature when coefficients exist.
                // Its failure becomes a SimulationError, while a failure in the recomputation
                // below becomes an AssertionError.
                evaluate();
            } catch (EvalException evalException) {
                throw new SimulationError(evalException.getMessage());
            }
            if (!hasTemperature) {
                capacitance = computeCapacitance();
                capacitance = applyTempCorrection(capacitance);
            }
        } catch (EvalException e) {
            throw new AssertionError();
        }
        voltage = startingVoltage;
        // Both i and lastVoltage start at initialVoltage, so the first onEvent difference is
        // measured from it.
        i = lastVoltage = initialVoltage;
        charge = 0;
        suppressed = false;
        // Rebuilding from the reset state makes conductance and equivalentCurrent match before the
        // first step.
        updateCompanion();
    }

    @Override
    public String getFileName() throws EvalException {
        // A change is reported only when the element was written, its written value was a literal,
        // and the expression now expands to something different; storing the new value makes a
        // repeated call return null.
        if (reverseMode && lastValue instanceof NumberLiteral &&
                !lastValue.equals(currentValue2)) {
            Expression val = currentValue2.duplicate(simulator).expand(simulator);
            if (!lastValue.equals(val)) {
                lastValue = val;
                return spiceName("C") + " " + "capacitance" + " " + capacitance;
            }
        }
        return null;
    }

    // companion model of the capacitor for the current time step
    public void updateCompanion() {
        double value = capacitance;
        SimulatorService service = SimulatorService.instance;
        boolean steadyState = service.steadyState;
        if (taldavanMode) {
            double valueLimit = service.minCapacitance;
            // In taldavan mode, capacitance is floored at minCapacitance and replaced by it in
            // steady state.
            if (steadyState || value < valueLimit) {
                value = valueLimit;
            }
        }
        // When valid is false, conductance becomes positive infinity and isConnected returns
        // false.
        valid = !suppressed && value != 0 && (taldavanMode || !steadyState);
        if (valid) {
            // Example outside taldavan mode: voltage = 1e-6 and value = 1e-6 give 0.5. Adding 0.0
            // turns a negative-zero quotient into +0.0.
            conductance = voltage / value / (taldavanMode ? 1 : 2) + 0.0;
        } else
            conductance = Double.POSITIVE_INFINITY;
        // For example, voltage = 1e-6, charge = 2, value = 1e-6 and i = 0.5 give 1 + 0.5 = 1.5.
        if (!taldavanMode)
            equivalentCurrent = voltage * charge / 2.0 / value + i;
        else
            equivalentCurrent = i;
    }

    @Override
    public String getSourceName() throws EvalException {
        Expression val = currentValue2.duplicate(simulator).expand(simulator);
        lastValue = val;
        reverseMode = !(val instanceof NumberLiteral && ((NumberLiteral) val.duplicate(simulator)).value == 0);
        if (!reverseMode) {
            return null;
        }
        // Netlist line: the name, the nets of pins 1 and 2, the expanded value, and the present
        // current as IC.
        StringBuilder sb =
                new StringBuilder(spiceName("C") + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName
                        + " " + formatExpression(lastValue) + " IC=" + i);
        // TEMP, TC1 and TC2 are added only for engines other than SPICE3F5, and each only when it
        // is set.
        if (SimulatorService.instance.engineType != CircuitSolver.EngineType.SPICE3F5) {
            sb.append(modelQuantity.text.equals("") ? "" : " TEMP=" + modelQuantity.format(simulator));
            sb.append(tc1 == 0 ? "" : " TC1=" + tc1);
            sb.append(tc2 == 0 ? "" : " TC2=" + tc2);
        }
        return sb.toString();
    }

    @Override
    public void onEvent() {
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN) {
            // Outside TALDAVAN, this is (i − lastVoltage)·capacitance/voltage, and 0 if either
            // divisor term is zero. Example: i = 2, lastVoltage = 1, capacitance = voltage = 1e-6
            // give 1.
            historyCurrent = chargeOffset;
        } else {
            historyCurrent = voltage == 0 || capacitance == 0 ? 0 :
                    (i - lastVoltage) * capacitance / voltage;
        }
        // Keeps this event's current so that the next onEvent measures the change from it.
        lastVoltage = i;
    }

    @Override
    public double getMatrixValue(int subitemIndex, int side) {
        // Pin 1 gets the equivalent current and the other side its negation.
        return subitemIndex == 1 ? equivalentCurrent : -equivalentCurrent;
    }

    @Override
    public double getResistance(int subitemIndex, int side) {
        return conductance;
    }

    @Override
    public void setMode(boolean newMode) {
        // The flag is not stored; only the companion is rebuilt.
        updateCompanion();
    }

    @Override
    public boolean isConnected(int subitemIndex, int side) {
        return valid;
    }

    public void setCapacitance(double capacitance) {
        // Both expressions become the literal, so the next setRange simplifies to this constant
        // instead of the model's expression.
        currentValue2 = baseValue = new NumberLiteral(capacitance);
        this.capacitance = capacitance;
    }

    public void setCharge(double charge) {
        this.chargeOffset = charge;
        updateCompanion();
    }

    @Override
    public void setHistoryFlag(boolean suppressed) {
        this.suppressed = suppressed;
        updateCompanion();
    }

    @Override
    public boolean isSelected() {
        return reverseMode;
    }

    @Override
    public double evaluate() throws EvalException {
        // Without coefficients the change ratio is 0. Otherwise the ratio comes from the base
        // evaluate, which also updates temperature before the correction is applied.
        if (!hasTemperature) {
            capacitance = computeCapacitance();
            return 0;
        } else {
            double err = super.evaluate();
            capacitance = computeCapacitance();
            capacitance = applyTempCorrection(capacitance);
            return err;
        }
    }

    @Override
    public double getTransferGain(int secondElement, int side) {
        return conductance;
    }

    @Override
    public double getBranchCurrent() {
        return historyCurrent;
    }

    @Override
    public String getType() {
        return "C";
    }

    @Override
    public double getSpeed() {
        throw new AssertionError();
    }

    @Override
    public void step(double voltage) {
        this.voltage = voltage;
        updateCompanion();
    }
}
