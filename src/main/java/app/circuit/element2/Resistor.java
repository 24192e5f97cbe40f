/*
 * Models a resistor whose value comes from an expression, optionally corrected for temperature.
 * setValue can override it with a fixed value until resetValue is called. setRange evaluates the
 * expression before a run. getBranchCurrent and getAdmittance turn the stored voltage into DC and
 * AC current, treating a zero value as a short and an infinite value as no current. getSourceName
 * and getFileName write the netlist line and later value changes.
 */
package app.circuit.element2;

import app.automaton.Adjustable;
import app.automaton.CircuitSolver;
import app.automaton.InitElement;
import app.automaton.SimulationError;
import app.automaton.ValueSource;
import app.circuit.element.Steppable;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.NumberLiteral;
import app.matrix.Complex;
import app.tasks.TextUtil;
import com.taldavan.circuitsafari.SimulatorService;
import java.util.ArrayList;

public class Resistor extends TempDependentElement implements InitElement, Steppable, ValueSource, Adjustable {
    public boolean fixedMode;

    /**
     * Evaluated value, set by evaluate, setRange or setResistance.
     */
    public double resistance;

    /**
     * Set by getSourceName; it is false when the value expands to an infinite literal, which
     * leaves the element out of the netlist, and getFileName reports changes only while it is
     * true.
     */
    public boolean valid;

    public Expression resistanceValue;

    /**
     * Expanded value last written to the netlist.
     */
    public Expression resistanceState;

    public double fixedResistance;

    public Expression resistanceModel;

    public boolean hasTemperature;

    public Resistor(circuit.element.Resistor model) {
        setProperties(model);
        loadParameters();
    }

    public Resistor() {
        TextUtil.check(false);
    }

    @Override
    public void stampAc() {
        m_mag = getBranchCurrent();
    }

    @Override
    public void loadParameters() {
        dependencies = new ArrayList<>();
        circuit.element.Resistor m = (circuit.element.Resistor) node;
        loadTempCoefficients(m);
        hasTemperature = tc1 != 0 || tc2 != 0;
        // Resolves functions in the resistance expression and collects the elements it reads into
        // dependencies; setRange later replaces resistanceModel with a simplified copy.
        resistanceValue = m.resistanceValue.parsedValue.applyFunctions(simulator, dependencies);
        resistanceModel = resistanceValue;
    }

    public final double computeResistance() throws EvalException {
        return resistanceModel.evaluate(simulator);
    }

    public circuit.element.Resistor copyModel() {
        return (circuit.element.Resistor) node.clone();
    }

    @Override
    public Complex getAdmittance() {
        double r = fixedMode ? fixedResistance : resistance;
        if (r == 0) {
            // A zero resistance returns shortComplexCurrent instead of dividing by zero.
            return shortComplexCurrent;
        }
        // Complex current V/R. For example, (10 + 5j)/5 gives 2 + 1j.
        Complex admittance = complexVoltage.divide(new Complex(
                r, 0));
        return admittance;
    }

    @Override
    public double getBranchCurrent() {
        double r = fixedMode ? fixedResistance : resistance;
        // For example, 5 V across 1000 Ω gives 0.005.
        return Double.isInfinite(r) ? 0 :
                (r == 0 ? shortCurrent : (scalarVoltage / r));
    }

    @Override
    public void setRange(double value, double initialVoltage) throws SimulationError {
        try {
            // Each run starts from a simplified copy of resistanceValue; an evaluate failure
            // becomes a SimulationError, and a later failure becomes an AssertionError.
            resistanceModel = resistanceValue.simplify(simulator);
            currentValue = value;
            try {
                evaluate();
            } catch (EvalException evalException) {
                throw new SimulationError(evalException.getMessage());
            }
            if (!hasTemperature) {
                resistance = computeResistance();
                resistance = applyTempCorrection(resistance);
            }
        } catch (EvalException e) {
            throw new AssertionError();
        }
    }

    @Override
    public String getFileName() throws EvalException {
        // A change is reported only outside fixed mode, for a written literal on a valid element,
        // when the expression now expands to something different; storing the value makes a
        // repeated call return null.
        if (!fixedMode && resistanceState instanceof NumberLiteral &&
                valid && !resistanceState.equals(resistanceModel)) {
            Expression val = resistanceModel.duplicate(simulator).expand(simulator);
            if (!resistanceState.equals(val)) {
                resistanceState = val;
                // Zero is skipped because getSourceName writes a zero resistor as a voltage
                // source.
                if (resistance != 0) {
                    return spiceName("R") + " " + "resistance" + " " + resistance;
                }
            }
        }
        return null;
    }

    @Override
    public String getSourceName() throws EvalException {
        Expression val = resistanceModel.duplicate(simulator).expand(simulator);
        resistanceState = val;
        valid = true;
        boolean vi = false;
        // These checks apply only to a literal value outside fixed mode.
        if (!fixedMode && val instanceof NumberLiteral) {
            if (Double.isInfinite(((NumberLiteral) val).value)) {
                valid = false;
                return null;
            }
            // a zero resistance is written as a voltage source
            if (resistanceState instanceof NumberLiteral && ((NumberLiteral) resistanceState).value == 0) {
                vi = true;
            }
            // A negative literal is rejected with an EvalException that names the element.
            if (resistanceState instanceof NumberLiteral && ((NumberLiteral) resistanceState).value < 0) {
                throw new EvalException(spiceName("R") + "" +
                        " - resistance is negative");
            }
        }
        // The line holds the name, the nets of pins 1 and 2, then the fixed value or the formatted
        // expression; a zero literal gets the V prefix.
        String s = (spiceName(vi ? "V" : "R") + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " " +
                (fixedMode ? "" + fixedResistance :
                        formatExpression(resistanceState)));
        // Temperature parameters are appended only for engines other than SPICE3F5, and never to
        // the voltage-source form.
        if (SimulatorService.instance.engineType != CircuitSolver.EngineType.SPICE3F5 && !vi) {
            StringBuilder sb = new StringBuilder();
            sb.append(s);
            sb.append(modelQuantity.text.equals("") ? "" : " TEMP=" + modelQuantity.format(simulator));
            sb.append(tc1 == 0 ? "" : " TC1=" + tc1);
            sb.append(tc2 == 0 ? "" : " TC2=" + tc2);
            return sb.toString();
        }
        return s;
    }

    @Override
    public double getResistance(int subitemIndex, int side) {
        return fixedMode ? fixedResistance : resistance;
    }

    @Override
    public void resetValue() {
        fixedMode = false;
    }

    @Override
    public boolean isConnected(int subitemIndex, int side) {
        // Looks only at the evaluated resistance, not at fixedResistance.
        return !Double.isInfinite(resistance);
    }

    public void setResistance(double resistance) {
        // Both expressions become the literal, so the next setRange uses this constant.
        resistanceModel = resistanceValue = new NumberLiteral(resistance);
        this.resistance = resistance;
    }

    @Override
    public boolean isSelected() {
        return valid;
    }

    @Override
    public double evaluate() throws EvalException {
        if (!hasTemperature) {
            resistance = computeResistance();
            return 0;
        } else {
            double err = super.evaluate();
            resistance = computeResistance();
            resistance = applyTempCorrection(resistance);
            return err;
        }
    }

    @Override
    public double getTransferGain(int subitemIndex, int side) {
        return fixedMode ? fixedResistance : resistance;
    }

    @Override
    public String getType() {
        return "R";
    }

    /**
     * Until resetValue, fixedResistance replaces resistance in getResistance, getBranchCurrent,
     * getTransferGain, getValue2 and the netlist.
     */
    @Override
    public void setValue(double value) {
        fixedMode = true;
        fixedResistance = value;
    }

    @Override
    public double getValue2() {
        try {
            // Outside fixed mode the expression is evaluated again without temperature correction;
            // a failure prints its stack trace and ends in AssertionError.
            return (fixedMode ? fixedResistance : computeResistance());
        } catch (EvalException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    @Override
    public double getSpeed() {
        throw new AssertionError();
    }

    @Override
    public void stampDc() {
        setComplex(getAdmittance());
    }
}
