/*
 * Represents a named variable that resolves either as a parameter or as a circuit net. Parameter
 * lookup handles TEMPER/TEMP, TIME and HERTZ first as built-in names. It then starts at the given
 * CircuitState and walks parentState links, checking each state's subcircuitState along the way.
 * Net lookup goes through findNet, whose result is kept in cachedNet, and the value getters and
 * asNodeRef read voltages or node names from it. Equality and hashing use the name alone.
 */
package app.expr;

import app.automaton.BaseCircuit;
import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Node;
import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.GroundSymbol;
import app.circuit.parts.NetNameSymbol;
import app.circuit.parts.PinSymbol;
import app.matrix.Complex;
import app.util.PaintUtil;
import circuit.element.NetElement;
import circuit.element.Quantity;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariableExpression extends AbstractExpression
{
	public String name;



	public Expression duplicate(CircuitState state) throws EvalException {
		// The cast holds because expand returns either this or a NumberLiteral. This check catches
		// a NaN temperature, which expand itself doesn't test.
		Expression expanded = expand(state);
		if (expanded == this)
			return this;
		else if (Double.isNaN(((NumberLiteral)expanded).value))
			throw new EvalException(PaintUtil.concat(PaintUtil.builder("Variable "), name, " is NaN"));

		return expanded;
	}

	public Expression expand(CircuitState ctx) throws EvalException {
		// Temperature folds to a constant. TIME and HERTZ stay symbolic because evaluate reads
		// them from the simulator's sweepValue each time.
		if ("TEMPER".equals(name) || "TEMP".equals(name))
			return new NumberLiteral(SimulatorService.instance.solverOptions.getTemperature());
		else if ("TIME".equals(name) || "HERTZ".equals(name))
		    return this;

		Quantity quantity = null;
		// Search order: the state, then its subcircuitState, then the same for each parentState up
		// the chain. The first hit wins, so inner scopes shadow outer ones.
		while (quantity == null && ctx != null) {
			quantity = ctx.getParameter(name);
			if (quantity == null && ctx.subcircuitState != null)
				quantity = ctx.subcircuitState.getParameter(name);
			ctx = ctx.parentState;
		}

		// An unknown name stays a variable here rather than raising an error, unlike evaluate.
		if (quantity == null)
			return this;
		else {
			double value = quantity.numericValue;
			if (Double.isNaN(value))
				throw new EvalException(PaintUtil.concat(PaintUtil.builder("Variable "), name, " evaluates to NaN"));
			else
			    return new NumberLiteral(value);
		}
	}

	public Expression reduce() {
		// Looks only in CircuitState.defaultState, without walking parents, and returns the stored
		// parsed expression, which need not be a literal.
		CircuitState state = CircuitState.defaultState;
		Quantity quantity = state.getParameter(name);
		if (quantity != null) {
			return quantity.parsedValue;
		}
		else
			return this;
	}

	public double evaluate(CircuitState ctx) throws EvalException {
		if ("TEMPER".equals(name) || "TEMP".equals(name))
			return SimulatorService.instance.solverOptions.getTemperature();
		else if ("TIME".equals(name))
			return SimulatorService.instance.sweepValue;
		else if ("HERTZ".equals(name))
			return SimulatorService.instance.sweepValue;
		
		Quantity quantity = null;
		CircuitState scope = ctx;
		while (quantity == null && scope != null) {
			quantity = scope.getParameter(name);
			if (quantity == null && scope.subcircuitState != null)
				quantity = scope.subcircuitState.getParameter(name);
			scope = scope.parentState;
		}

		// An unresolved name is an error here; the message is prefixed with ctx's file name.
		if (quantity == null)
			throw new EvalException(PaintUtil.concat(new StringBuilder().append(ctx.fileName).append(": "), name, " is undefined"));

		// A complex-valued parameter is checked for NaN and then evaluated; other parameters use
		// their numericValue.
		if (quantity.parsedValue instanceof ComplexConstant) {
			if (((ComplexConstant)quantity.parsedValue).value.isNaN()) {
				throw new EvalException(PaintUtil.concat(PaintUtil.builder("Variable "), name, " evaluates to NaN"));
			}
			else
			    return quantity.parsedValue.evaluate(ctx);
		}
		else {
			double value = quantity.numericValue;
			if (Double.isNaN(value))
				throw new EvalException(PaintUtil.concat(PaintUtil.builder("Variable "), name, " evaluates to NaN"));
			else
			    return value;
		}
	}

	public Complex toComplex(CircuitState ctx) throws EvalException {
		if ("TEMPER".equals(name) || "TEMP".equals(name))
			return new Complex(SimulatorService.instance.solverOptions.getTemperature(), 0);
		else if ("TIME".equals(name))
			return new Complex(SimulatorService.instance.sweepValue, 0);
		else if ("HERTZ".equals(name))
			return new Complex(SimulatorService.instance.sweepValue, 0);
		
		Quantity quantity = null;
		CircuitState scope = ctx;
		while (quantity == null && scope != null) {
			quantity = scope.getParameter(name);
			if (quantity == null && scope.subcircuitState != null)
				quantity = scope.subcircuitState.getParameter(name);
			scope = scope.parentState;
		}

		if (quantity == null)
			throw new EvalException(PaintUtil.concat(new StringBuilder().append(ctx.fileName).append(": "), name, " is undefined"));

		// Complex parameters are returned as stored; real ones become value + 0i after the NaN
		// check.
		if (quantity.parsedValue instanceof ComplexConstant)
			return ((ComplexConstant)quantity.parsedValue).value;
		else {
			double value = quantity.numericValue;
			if (Double.isNaN(value))
				throw new EvalException(PaintUtil.concat(PaintUtil.builder("Variable "), name, " evaluates to NaN"));
			else
			    return new Complex(value, 0);
		}
	}

	/**
	 * While playing, or with no simulator, the net is resolved once and then reused; AC analysis
	 * yields its phasor, and other analyses its voltage as a real number. When not playing, the
	 * cache is refreshed and zero is returned, as it also is when no net is found.
	 */
	public Complex getComplexValue(CircuitState state) throws EvalException {
		Complex complex = Complex.ZERO;
		SimulatorService simulator = SimulatorService.instance;
		if (simulator == null || simulator.isPlaying()) {
			if (cachedNet == null)
				cachedNet = findNet(state);

			CircuitSolver.Node net = cachedNet;
			if (net != null) {
				if (simulator != null && simulator.analysisType == CircuitSolver.AnalysisType.AC)
					complex = net.phasor;
				else
					complex = new Complex(net.voltage, 0);
			}
		}
		else
			cachedNet = findNet(state);

		return complex;
	}

    public double getNumericValue(CircuitState state) throws EvalException {
        SimulatorService simulator = SimulatorService.instance;
        // Returns 0.0 when the netlist is invalid, the net is missing or the simulator isn't
        // playing; in the last case it only refreshes cachedNet.
        if (simulator == null || simulator.netlistValid) {
            if (simulator == null || simulator.isPlaying()) {
                if (cachedNet == null)
                    cachedNet = findNet(state);

                CircuitSolver.Node net = cachedNet;
                if (net != null)
                    return net.voltage;
            }
            else
                cachedNet = findNet(state);
        }

        return 0.0d;
    }

	/**
	 * Maps a net-name variable to a variable named after the solver net's netName; a label that
	 * resolves to a net with netName N gives VariableExpression(N). With an invalid netlist the
	 * variable is returned unchanged.
	 */
	public VariableExpression asNodeRef(CircuitState state) throws EvalException {
		if (!SimulatorService.instance.netlistValid)
			return this;
		else {
		    // Resolve the net
            if (!SimulatorService.instance.isPlaying() || cachedNet == null)
                cachedNet = findNet(state);

			CircuitSolver.Node net = cachedNet;
			if (net == null)
				throw new EvalException(PaintUtil.concat(PaintUtil.builder("Net name "), name,
					" does not have an assigned net"));
			else if (net.netName == null) {
				Exception earlier = new Exception();
				throw new EvalException(PaintUtil.concat(PaintUtil.builder("Net name "), name,
					" is not assigned a node"));
			}
			else {
				// Refer to the net's node name
				String nodeName = net.netName;
				return new VariableExpression(nodeName);
			}
		}
	}

	public PolyDivision toRationalFunction(CircuitState ctx, VariableExpression variable) throws EvalException {
		// The target variable becomes Polynomial(0.0, 1.0) over 1; any other name is evaluated in
		// ctx and becomes a constant over 1.
		if (name.equals(variable.name))
			return new PolyDivision(new Polynomial(0.0, 1.0), new Polynomial(1.0));
		else {
			double value = evaluate(ctx);
			Double.toString(value);
			return new PolyDivision(new Polynomial(value), new Polynomial(1.0));
		}
	}

	public Expression substitute(Map<String, String> substitutions) {
		return this;
	}

	public Expression bind(CircuitState ctx) {
		return this;
	}

	public Expression substituteVariable(VariableExpression var, Expression replacement) {
		if (name.equals(var.name))
			return replacement;
		else
			return this;
	}

	public Expression simplify(CircuitState ctx) {
		return this;
	}

	public Expression differentiate(Expression dVar, CircuitState ctx) {
		// The derivative is 1 only against an equal VariableExpression (same name), else 0.
		return new NumberLiteral(equals(dVar) ? 1 : 0);
	}

	/**
	 * Finds the solver net in stages: "0" maps to the global ground. Next, the layers are scanned
	 * for a net-name or ground symbol with this display text, or for a part found by name in a
	 * non-BaseCircuit model. Then the connection layers are checked by net alias name. With no
	 * match, strictNetLookup throws; otherwise the global ground is used.
	 */
	public CircuitSolver.Node findNet(CircuitState state) throws EvalException {
		CircuitElement part;
		if ("0".equals(name)) {
			SimulatorService simulator = SimulatorService.instance;
			part = simulator.globalGround.getModel();
		}
		else {
			for (int z = 0; z < state.getLayerCount(); z++) {
				for (Iterator<ElementInterface> I = PaintUtil.layerIterator(state, z); I.hasNext();) {
					ElementInterface element = I.next();
					if (element instanceof NetNameSymbol || element instanceof GroundSymbol) {
						// A matching symbol's model is recorded in node only while the simulator
						// is not playing.
						if (((NetElement)element.getNode()).netName.displayText.equals(name)) {
		                    if (!SimulatorService.instance.isPlaying())
							    this.node = (Node)element.getModel();
							part = element.getModel();
							return part.getMeterAt(1);
						}
					}
					else if (!(element.getModel() instanceof BaseCircuit) &&
						null != (node = element.getModel().findPart(name)))
						return node.getMeterAt(1);
				}
			}

			for (int z = 0; z < state.getLayerCount(); z++) {
				for (Set<Pin> pins: state.getConnectionLayer(z)) {
					for (Pin pin: pins) {
						ElementInterface element = state.findPart(pin.getReferenceDesignator());
						if (!(element instanceof PinSymbol)) {
							// Each pin set is judged by its first pin that resolves to a net: the
							// break leaves the set whether or not that net's alias name matches.
							CircuitSolver.Node net = element.getModel().getMeterAt(pin.pinNumber);
							if (net != null) {
							    String netName = net.alias.netName;
							    if (netName != null && netName.equals(name))
								    return net.alias;
								else		
	  						        break;
							}
						}
					}
				}
			}

			SimulatorService simulator = SimulatorService.instance;
			if (simulator.strictNetLookup) {
				Exception earlier = new Exception();
				throw new EvalException(new StringBuilder(36).append("Net name ").append(name).
					append(" not found in ").append(state.getHierarchicalName()).
					append(':').append(state.fileName).toString());
			}
			else
			    part = simulator.globalGround.getModel();
		}

		return part.getMeterAt(1);
	}

	@Override public Expression applyFunctions(CircuitState ctx, List<CircuitElement> instances) {
		return this;
	}

	/**
	 * Adds nothing, so variable nodes never enter the collected set.
	 */
	@Override public void collectVariables(Set<Expression> result) {
	}

	public VariableExpression(String name) {
		this.name = name;
	}

	/**
	 * Net found by findNet; reused by the value getters while the simulator plays and refreshed
	 * otherwise.
	 */
	public CircuitSolver.Node cachedNet;
	/**
	 * Node model recorded by findNet for a matched symbol or part.
	 */
	public Node node;

	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o == null || getClass() != o.getClass())
			return false;
		else {
			VariableExpression e = (VariableExpression)o;
			return name.equals(e.name);
		}
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}

	@Override
	public String getText() {
		return name;
	}
}
