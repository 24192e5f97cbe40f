/*
 * Models a temperature-dependent inductor as an inner inductor in series with a behavioral voltage
 * source between the two outer pins. loadParameters parses the inductance expression, collecting
 * the elements it reads into dependencies, and sets the source to zero volts through
 * solveForInput. evaluate recomputes the inductance from the current temperature and the two
 * coefficients and hands it to the inner inductor only when it changes; setRange fixes the
 * temperature, simplifies the expression and runs evaluate. getSourceName writes the netlist line
 * and stores the expanded expression, which getFileName later compares with to report a change in
 * inductance.
 */
package app.circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.TemperatureAware;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.NumberLiteral;
import app.sim.controlled.BehavioralSource;
import circuit.element.Quantity;
import circuit.element.TemperatureParams;
import circuit.element.VoltageSourceModel;

import app.util.PaintUtil;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;

public class Inductor extends AbstractCircuitElement
        implements TemperatureAware {
    public double inductance;
    public Expression baseFlux;
    public Expression flux;
    public Expression previousFlux;
    public Inductor2 inductorModel = new Inductor2();
    public BehavioralSource sourceModel;
    public int branchCount;
    public Node primaryBranch;
    public Node secondaryBranch;
    public double initialOffset;

    public Inductor(circuit.element.Inductor model) {
        sourceModel = new BehavioralSource(false, null);
        primaryBranch = new Node(Node.nextNodeName());
        secondaryBranch = new Node(Node.nextNodeName());

        inductorModel.label = "inductor";
        sourceModel.label = "controlledSource";
        children = new CircuitElement[]{this, inductorModel, primaryBranch, secondaryBranch, sourceModel};
        // Outer pin 1 meets inductor pin 1 at primaryBranch, inductor pin 2 meets source pin 1 at
        // secondaryBranch, and source pin 2 is outer pin 2.
        loops = new PartPin[][]{
                {new PartPin(this, 1), new PartPin(inductorModel, 1), new PartPin(primaryBranch, 1)},
                {new PartPin(inductorModel, 2), new PartPin(sourceModel, 1), new PartPin(secondaryBranch, 1)},
                {new PartPin(this, 2), new PartPin(sourceModel, 2)}
        };
        setProperties(model);
    }

    @Override
    public void loadParameters() {
        // A fresh list on each load, so elements read by an earlier expression are not kept.
        dependencies = new ArrayList<>();
        circuit.element.Inductor model = (circuit.element.Inductor) this.node;
        tempCoef1 = TemperatureParams.tempCoefficient1Property.getValue(model).numericValue;
        tempCoef2 = TemperatureParams.tempCoefficient2Property.getValue(model).numericValue;
        voltageSource = model.temperatureValue;
        // refTemp is the point where the temperature factor is 1 and the inductance equals the
        // expression's value.
        refTemp = SimulatorService.instance.solverOptions.nominalTemperature;
        flux = baseFlux = model.inductance.parsedValue.applyFunctions(simulator, dependencies);
        inductorModel.initialFlux = model.initialCondition.numericValue;
        // The inner source starts as a constant zero-volt source.
        solveForInput(new NumberLiteral(0.0));
    }

    public void solveForInput(Expression input) {
        VoltageSourceModel f = new VoltageSourceModel();
        // The expression becomes the value of a new voltage-source model, which is prepared
        // against the simulator and then handed to sourceModel; a failure is printed and turned
        // into an AssertionError.
        VoltageSourceModel.voltageParam.setValue(f, new Quantity(input.getText(), input.getText(), input, Double.NaN, "V"));
        f.circuit = sourceModel;
        try {
            f.prepareNetlist(simulator);
        } catch (EvalException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
        sourceModel.setProperties(f);
    }

    // Returns the relative temperature change since the last evaluation.
    @Override
    public double evaluate() {
        TemperatureParams params = (TemperatureParams) node;
        double temp;
        // An empty temperature text means the value stored by setRange is used instead of an
        // expression.
        if ("".equals(voltageSource.text)) {
            temp = temperature;
        } else {
            try {
                temp = voltageSource.parsedValue.evaluate(simulator);
            } catch (EvalException e) {
                e.printStackTrace();
                throw new AssertionError();
            }
        }
        double delta = previousTemp - temp;
        double lastTemp = previousTemp;
        previousTemp = temp;
        double relativeError = 0;
        // From 300 to 330, delta is -30 and the result is 30/330 ≈ 0.091; an unchanged temperature
        // returns 0, which also avoids 0/0 when both values are zero.
        if (delta != 0) {
            relativeError = Math.abs(delta) / Math.max(Math.abs(temp), Math.abs(lastTemp));
        }
        double fluxValue;
        try {
            fluxValue = flux.evaluate(simulator);
        } catch (EvalException e) {
            throw new AssertionError();
        }
        double tempDiff = previousTemp - refTemp;
        double coef1 = tempCoef1;
        // This is flux·(1 + TC1·dT + TC2·dT²), with dT taken from the just-updated previousTemp;
        // flux 1e-3, TC1 0.01, TC2 0 and dT 10 give 1.1e-3.
        double newInductance = fluxValue * (1.0 + (tempDiff * tempCoef2 + coef1) * tempDiff);
        if (inductance != newInductance) {
            inductance = newInductance;
            // The companion model is rebuilt only when the stored value really changes.
            if (inductorModel.voltageDrop != newInductance) {
                inductorModel.voltageDrop = newInductance;
                inductorModel.updateCompanion();
            }
        }
        return relativeError;
    }

    @Override
    public Object clone() {
        Inductor copy = (Inductor) super.clone();
        // Children are matched by identity so the copy's fields point at its own cloned children
        // rather than the original's.
        for (int index = 0; index < children.length; index++) {
            if (children[index] == inductorModel)
                copy.inductorModel = (Inductor2) copy.children[index];
            if (children[index] == sourceModel)
                copy.sourceModel = (BehavioralSource) copy.children[index];
            if (children[index] == primaryBranch)
                copy.primaryBranch = (Node) copy.children[index];
            if (children[index] == secondaryBranch)
                copy.secondaryBranch = (Node) copy.children[index];
        }
        return copy;
    }

    @Override
    public void setRange(double temperature, double max) {
        try {
            // flux is rebuilt from baseFlux on each call, so simplification always starts from the
            // parsed expression.
            flux = baseFlux.simplify(simulator);
            this.temperature = temperature;
            evaluate();
        } catch (EvalException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
        // After evaluate, the inner inductor's flux is set to zero.
        inductorModel.setFlux(0.0);
    }

    @Override
    public String getFileName() throws EvalException {
        // Reports only when the last emitted expression was a plain number and the expanded
        // current one differs; it then records the new one, so an unchanged value returns null.
        if (!(previousFlux instanceof NumberLiteral))
            return null;
        Expression expanded = flux.duplicate(simulator).expand(simulator);
        if (!previousFlux.equals(expanded)) {
            previousFlux = expanded;
            return spiceName("L") + " inductance " + inductance;
        }
        return null;
    }

    @Override
    public String getSourceName() throws EvalException {
        // Records the expanded expression that getFileName compares against, so this runs before
        // getFileName for change detection to work.
        previousFlux = flux.duplicate(simulator).expand(simulator);
        String line = spiceName("L") + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " " + formatExpression(previousFlux) + " IC=" + inductorModel.flux;
        // For the SPICE3F5 engine the line has no TEMP, TC1 or TC2 parameters; otherwise each is
        // added only when the temperature text is non-empty or the coefficient is nonzero.
        if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
            return line;
        }
        return PaintUtil.newBuilder(line).append(voltageSource.text.equals("") ? "" : PaintUtil.newBuilder(" TEMP=").append(voltageSource.format(simulator)).toString()).append(tempCoef1 == 0 ? "" : PaintUtil.newBuilder(" TC1=").append(tempCoef1).toString()).append(tempCoef2 == 0 ? "" : PaintUtil.newBuilder(" TC2=").append(tempCoef2).toString()).toString();
    }

    @Override
    public boolean isAnalog() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public int[] getPinIndexes() {
        return PINS_2;
    }

    @Override
    public String getType() {
        return "L";
    }
}
