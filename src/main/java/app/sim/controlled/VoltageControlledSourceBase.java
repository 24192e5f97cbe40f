/*
 * Builds a source driven by the voltage between two fresh nodes, posControl on pin 3 and
 * negControl on pin 4. The constructor lists the children and the pin loops. When voltage is true,
 * branchNode sits between pin 2 and the behavioral source. loadParameters builds value3 times
 * V(posControl, negControl) by node name and wraps it in a current-source or voltage-source model.
 * It prepares the model and hands it to behavior, keeping any failure in setupError, which
 * checkSetupError later raises. clone relinks the fields to the copied children.
 */
package app.sim.controlled;

import circuit.element.CurrentSourceModel;
import circuit.element.SourceComponent;
import circuit.element.ValuedComponent;
import circuit.element.VoltageSourceModel;
import circuit.element.ComponentProperty;
import circuit.element.Quantity;
import app.expr.BinaryExpression;
import app.expr.EvalException;
import app.expr.FunctionExpression;
import app.expr.VariableExpression;
import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.VoltageSource;

import java.util.ArrayList;
import java.util.Arrays;

// base class for voltage-controlled sources (VCCS and VCVS)
public abstract class VoltageControlledSourceBase extends ControlledSourceBase {
	public Node posControl, negControl;
	public VoltageSource branchNode;
	public BehavioralSource behavior;
	public String setupError;

	public VoltageControlledSourceBase(boolean voltage) {
		super();
		// Fresh node names are required because the V(...) term in loadParameters refers to them by
		// name.
		posControl = new Node(Node.nextNodeName());
		negControl = new Node(Node.nextNodeName());

		if (voltage) {
			branchNode = new VoltageSource(false);
		}

		this.behavior = new BehavioralSource(voltage, branchNode);
		// getSourceName reads inputPortsA[0] and inputPortsB[0] to name the control nets.
		behavior.inputPortsA = new Node[] { posControl };
		behavior.inputPortsB = new Node[] { negControl };

		ArrayList<CircuitElement> compositePartsList = new ArrayList<CircuitElement>(
				Arrays.asList(new CircuitElement[] { this, posControl,
						negControl, behavior }));
		// Pin 1 goes to behavior pin 1; pin 3 goes to posControl and pin 4 to negControl.
		ArrayList<PartPin[]> compositeLoopsList = new ArrayList<PartPin[]>(
				Arrays.asList(new PartPin[][] {
						{ new PartPin(this, 1), new PartPin(behavior, 1) },
						{ new PartPin(this, 4), new PartPin(negControl, 1) },
						{ new PartPin(this, 3), new PartPin(posControl, 1) }, }));
		// In this mode branchNode sits in series between pin 2 and behavior pin 2. Otherwise pin 2
		// joins behavior directly.
		if (voltage) {
			compositePartsList.add(branchNode);
			compositeLoopsList.add(new PartPin[] { new PartPin(this, 2),
					new PartPin(branchNode, 2) });
			compositeLoopsList.add(new PartPin[] {
					new PartPin(branchNode, 1), new PartPin(behavior, 2) });
		} else {
			compositeLoopsList.add(new PartPin[] { new PartPin(this, 2),
					new PartPin(behavior, 2) });

		}
		children = compositePartsList.toArray(new CircuitElement[0]);
		loops = compositeLoopsList.toArray(new PartPin[0][]);
	}

	public void loadParameters() {
		ValuedComponent sourcePart = (ValuedComponent) node;
		// For a value3 of 2, the expression is 2 times the voltage between the nodes named by
		// posControl and negControl.
		BinaryExpression transferFunctionText = new BinaryExpression(
				BinaryExpression.BinaryOperator.MULTIPLY, sourcePart.value3.parsedValue,
				new FunctionExpression(FunctionExpression.FunctionKind.V,
						new VariableExpression(posControl.name),
						new VariableExpression(negControl.name)));
		SourceComponent sourceComponent;
		ComponentProperty property;
		Quantity newex;
		// A true flag selects a current-source model in amps, and false selects a voltage-source
		// model in volts.
		if (behavior.voltageControlled) {
			sourceComponent = new CurrentSourceModel();
			property = CurrentSourceModel.currentProperty;
			newex = new Quantity(transferFunctionText.getText(),
					transferFunctionText.getText(), transferFunctionText,
					Double.NaN, "A");
		} else {
			sourceComponent = new VoltageSourceModel();
			property = VoltageSourceModel.voltageParam;
			newex = new Quantity(transferFunctionText.getText(),
					transferFunctionText.getText(), transferFunctionText,
					Double.NaN, "V");
		}
		property.setValue(sourceComponent, newex);
		sourceComponent.owner = this;
		// Preparation errors are stored rather than thrown, and the model is passed on to behavior
		// either way.
		try {
			sourceComponent.prepareNetlist(simulator);
			this.setupError = null;
		} catch (EvalException e) {
			this.setupError = e.getMessage();
		}
		behavior.setProperties(sourceComponent);
	}

	public void setControlValue(double value) {
		// Replaces the array with a single element, which getFileName and getSourceName read as
		// gains[0].
		behavior.gains = new double[] { value };
	}

	public Object clone() {
		VoltageControlledSourceBase copy = (VoltageControlledSourceBase) super
				.clone();
		// Each original child is matched by identity, and the child at the same index in
		// copy.children is taken.
		for (int i = 0; i < children.length; i++) {
			if (children[i] == behavior) {
				copy.behavior = (BehavioralSource) copy.children[i];
			}
			if (children[i] == posControl) {
				copy.posControl = (Node) copy.children[i];
			}
			if (children[i] == negControl) {
				copy.negControl = (Node) copy.children[i];
			}
			if (children[i] == branchNode) {
				copy.branchNode = (VoltageSource) copy.children[i];
			}
		}
		// The copied behavior must point at the copy's branchNode, not the original's.
		copy.behavior.auxNode = copy.branchNode;
		return copy;
	}

	public void checkSetupError(boolean showError) throws SimulationError {
		if (setupError != null) {
			throw new SimulationError(getLabel() + " - " + setupError);
		}
	}

	public int[] getPinIndexes() {
		// Four pins: output on 1 and 2, control on 3 and 4.
		return Element2.PINS_4;
	}

}
