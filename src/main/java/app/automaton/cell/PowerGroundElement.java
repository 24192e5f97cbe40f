/*
 * Abstract base for composite elements that take their supply from a power pin and a ground pin,
 * both given by subclasses. setRange reads the net on pin 1 of each pin. When analog simulation is
 * on, that net must have matrixIndex -2, or a SolverException names the net. Otherwise the net's
 * voltage is stored, and an unconnected net or disabled analog mode gives 0. The getters check the
 * ready flag set by setRange, so they are meant to be called after it.
 */
package app.automaton.cell;

import app.automaton.CircuitSolver;
import app.automaton.CompositeElement;
import app.automaton.Evaluable;
import app.automaton.Node;
import app.automaton.SolverException;
import app.tasks.TextUtil;
import circuit.element.PowerGroundComponent;

import com.taldavan.circuitsafari.SimulatorService;

	public abstract class PowerGroundElement extends CompositeElement implements Evaluable {
		public double powerVoltage, groundVoltage;
		public boolean ready;
	
		@Override
		public void loadParameters() {
			PowerGroundComponent model = (PowerGroundComponent)node;
		}
	
		@Override
		public void setRange(final double range1, final double range2) throws SolverException {
			// ready is set before any check. Within this class, it is set nowhere else.
			ready = true;
	        CircuitSolver.Net n = getPowerPin().getPinSignal(1);
	        if (n != null && n.node != null && SimulatorService.instance.analogEnabled) {
	        	// -2 marks a net with a resistance to ground of 0
	        	if (n.node.matrixIndex != -2) {
	        		String message = getLabel() + " power improperly connected: net " + ((PowerGroundComponent)node).powerNetValue.parsedValue + " does not have a resistance to ground of 0";
					throw new SolverException(message);
	        	} else
	        		powerVoltage = n.node.voltage;
	        } else
	        	powerVoltage = 0;
	        // The ground pin gets the same check as the power pin, and its net value appears in
	        // the error message.
	        n = getGroundPin().getPinSignal(1);
	        if (n != null && n.node != null && SimulatorService.instance.analogEnabled) {
	        	if (n.node.matrixIndex != -2)
					throw new SolverException(getLabel() + " ground improperly connected: net " + ((PowerGroundComponent)node).groundNetValue.parsedValue + " does not have a resistance to ground of 0");
	        	else
	        		groundVoltage = n.node.voltage;
	        } else
	        	groundVoltage = 0;
		}
	
	
		abstract public Node getPowerPin();
		abstract public Node getGroundPin();
		public double getPowerVoltage() {
			TextUtil.check(ready);
			return powerVoltage;
		}
		public double getGroundVoltage() {
			TextUtil.check(ready);
			return groundVoltage;
		}
	
		/**
		 * This element contributes a constant 0 when evaluated.
		 */
		public double evaluate() {
			return 0;
		}
	
		@Override
		public String getType() {
			return "U";
		}
	}
