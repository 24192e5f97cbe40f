/*
 * Builds a source driven by the current through internalNode, a sensing VoltageSource wired
 * between pins 3 and 4. The constructor lists the children and the pin loops that join them. When
 * voltage is true, branchNode sits between pin 2 and the behavioral source. loadParameters builds
 * value3 times I(internalNode's name) and wraps it in a current-source or voltage-source model. It
 * prepares the model and hands it to behavior, keeping any error in setupError for checkSetupError
 * to raise later. clone relinks the fields to the copied children.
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
import app.expr.FunctionNode;
import app.expr.VariableExpression;
import app.automaton.CircuitElement;
import app.automaton.Element2;
import app.automaton.ElementModel;
import app.automaton.PartPin;
import app.automaton.SimulationError;
import app.automaton.VoltageSource;

import java.util.ArrayList;
import java.util.Arrays;

// base class for current-controlled sources (CCCS and CCVS)
public abstract class CurrentControlledSourceBase extends ControlledSourceBase {
	public VoltageSource internalNode, branchNode;
	public BehavioralSource behavior;
	public String setupError;

	public CurrentControlledSourceBase(boolean voltage) {
		super();

		// create vsource to measure current
		internalNode = new VoltageSource(false);
		// This name is referenced inside the I(...) term built in loadParameters, so it must be
		// unique.
		internalNode.helpText = "." + Element2.nextName();

		if (voltage) {
			branchNode = new VoltageSource(false);
		}
		// create behavioral source for the source term
		this.behavior = new BehavioralSource(voltage, branchNode);
		// getSourceName reads sourceElements[0] to name the sensing element in current-controlled
		// text.
		behavior.sourceElements = new ElementModel[] { internalNode };

		ArrayList<CircuitElement> compositePartsList = new ArrayList<CircuitElement>(
				Arrays.asList(new CircuitElement[] { this, internalNode,
						behavior }));
		// Pin 1 goes to behavior pin 1; pins 4 and 3 go to internalNode pins 2 and 1, so the
		// sensed current flows between pins 3 and 4.
		ArrayList<PartPin[]> compositeLoopsList = new ArrayList<PartPin[]>(
				Arrays.asList(new PartPin[][] {
						{ new PartPin(this, 1), new PartPin(behavior, 1) },
						{ new PartPin(this, 4), new PartPin(internalNode, 2) },
						{ new PartPin(this, 3), new PartPin(internalNode, 1) }, }));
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
		// For a value3 of 5, the expression multiplies 5 by the current through the element named
		// internalNode.helpText.
		BinaryExpression transferFunctionText = new BinaryExpression(
				BinaryExpression.BinaryOperator.MULTIPLY, sourcePart.value3.parsedValue,
				new FunctionNode(FunctionNode.FunctionType.I,
						new VariableExpression(internalNode.helpText)));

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
		// Preparation errors are not thrown here; they are stored, and behavior still receives the
		// model.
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
		// transValues[0].
		behavior.transValues = new double[] { value };
	}

	public Object clone() {
		CurrentControlledSourceBase copy = (CurrentControlledSourceBase) super
				.clone();
		// Each original child is matched by identity, and the child at the same index in
		// copy.children is taken.
		for (int i = 0; i < children.length; i++) {
			if (children[i] == behavior) {
				copy.behavior = (BehavioralSource) copy.children[i];
			}
			if (children[i] == internalNode) {
				copy.internalNode = (VoltageSource) copy.children[i];
			}
			if (children[i] == branchNode) {
				copy.branchNode = (VoltageSource) copy.children[i];
			}
		}
		// Re-points behavior at the copy's own branchNode and sensing source instead of the
		// original's.
		copy.behavior.auxNode = copy.branchNode;
		copy.behavior.sourceElements = new ElementModel[] { copy.internalNode };
		return copy;
	}

	public void checkSetupError(boolean showError) throws SimulationError {
		if (setupError != null) {
			throw new SimulationError(getLabel() + " - " + setupError);
		}
	}

	public int[] getPinIndexes() {
		// Four pins: output on 1 and 2, sensing on 3 and 4.
		return Element2.PINS_4;
	}
}
