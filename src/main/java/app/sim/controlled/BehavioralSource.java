/*
 * Models a dependent source as a solver element whose values come from the SourceComponent held in
 * node. loadParameters only stages control ports. setRange evaluates the component and makes the
 * staged ports active at once. refreshChanged evaluates into candidate fields and measures how far
 * they moved. commit then promotes those candidates. updateOutputs turns the mode flags and
 * initial-condition settings into the values read by the matrix getters, and every setter calls
 * it. getComment, getFileName and getSourceName build netlist-style text, picking a letter by
 * engine type and control kind.
 */
package app.sim.controlled;

import app.automaton.ElementModel;
import app.automaton.Node;
import app.automaton.SimulationError;
import app.automaton.CircuitSolver.EngineType;
import app.automaton.SwitchBank;
import app.automaton.VoltageSource;
import app.expr.EvalException;
import app.matrix.Complex;
import circuit.element.SourceComponent;
import circuit.element2.Stateful;

import com.taldavan.circuitsafari.SimulatorService;

public class BehavioralSource extends SwitchBank implements Stateful,
		ElementModel {

	/**
	 * Read by getMatrixValue; updateOutputs sets it to icCurrent when icEnabled, else 0, and only
	 * when voltageControlled is false.
	 */
	public double currentValue;
	public double outputValue;
	/**
	 * Residual from the last setRange or commit; refreshChanged compares outputValue against it.
	 */
	public double prevOutput;
	/**
	 * Active node values and control currents; branchValues and operatingValues hold
	 * refreshChanged's candidates until commit copies the references across.
	 */
	public double[] gains;
	public double[] transValues;
	public boolean open;
	public Node[] inputPortsA, inputPortsB;
	public Node[] nextInputPortsA, nextInputPortsB;
	public double transconductance;
	public ElementModel[] sourceElements;
	public ElementModel[] nextSourceElements;
	/**
	 * Convergence measure from refreshChanged, returned by getResult; 0 when there is no
	 * SourceComponent.
	 */
	public double relativeError;
	public boolean disabled;
	public double[] branchValues;
	public double[] operatingValues;
	public boolean voltageControlled;
	/**
	 * Read only when voltageControlled, by getComplex and getNumericValue.
	 */
	public VoltageSource auxNode;
	public boolean icEnabled;
	public double icVoltage, icCurrent;

	public BehavioralSource(boolean voltage, VoltageSource node) {
		voltageControlled = voltage;
		auxNode = node;
		// Empty arrays rather than null, so the length checks in getComment and refreshChanged
		// work before any values are loaded.
		inputPortsA = inputPortsB = new Node[0];
		sourceElements = new ElementModel[0];
		nextInputPortsA = nextInputPortsB = new Node[0];
		nextSourceElements = new ElementModel[0];
		gains = new double[0];
		transValues = new double[0];
	}

	public void setIcEnabled(boolean enabled) {
		icEnabled = enabled;
		updateOutputs();
	}

	public void setIcVoltage(double voltage) {
		icVoltage = voltage;
		updateOutputs();
	}

	public void setIcCurrent(double current) {
		icCurrent = current;
		updateOutputs();
	}

	public double getResult() {
		return relativeError;
	}

	public String getType() {
		return "B";
	}

	public Complex getComplex() {
		if (voltageControlled)
			return auxNode.admittance;
		return admittance;
	}

	public double getNumericValue() {
		if (voltageControlled)
			return auxNode.conductance;
		return conductance;
	}

	public Object clone() {
		BehavioralSource source = (BehavioralSource) super.clone();
		// The copy starts with zeroed initial-condition values, and updateOutputs recomputes its
		// derived fields from them.
		source.icCurrent = source.icVoltage = 0;
		source.updateOutputs();
		return source;
	}

	public double getVoltage() {
		return 0;
	}

	public void loadParameters() {
		// Stages the ports only; they become active on the next commit or setRange.
		SourceComponent sourcePart = (SourceComponent) node;
		nextInputPortsA = sourcePart.positiveTerminals;
		nextInputPortsB = sourcePart.negativeTerminals;
		nextSourceElements = sourcePart.controlVoltageSources;
	}

	/**
	 * This promotes the values from the latest refreshChanged into the previous-iteration fields
	 * and activates the ports staged by loadParameters. These are reference assignments, not
	 * copies.
	 */
	public void commit() {
		if (node != null) {
			prevOutput = outputValue;
			transValues = branchValues;
			gains = operatingValues;
			sourceElements = nextSourceElements;
			inputPortsA = nextInputPortsA;
			inputPortsB = nextInputPortsB;
			updateOutputs();
		}
	}

	public boolean isSelected() {
		return true;
	}

	public double getMatrixValue(int row, int col) {
		// Row 1 gets +currentValue and every other row gets the negation, so the two terminals
		// carry equal and opposite entries; col is ignored.
		return (row == 1) ? currentValue : -currentValue;
	}

	public double getTransferGain(int row, int col) {
		// Infinite while closed and 0 once open; updateOutputs sets open only when
		// voltageControlled is false.
		return (open) ? 0 : Double.POSITIVE_INFINITY;
	}

	public double getCurrent(int row, int col) {
		return (row == 1) ? transconductance : -transconductance;
	}

	public boolean isConnected(int row, int col) {
		return open;
	}

	public void updateOutputs() {
		if (voltageControlled) {
			// Example: prevOutput 2.5 with icEnabled false gives -2.5. With icEnabled, icVoltage 1
			// and not disabled, it gives -1.
			transconductance = -((disabled || !icEnabled) ? prevOutput
					: icVoltage);
		} else {
			open = !disabled;
			transconductance = 0;
			currentValue = icEnabled ? icCurrent : 0.0;
		}
	}

	public boolean isChanged() {
		return false;
	}

	public String getComment() {
		SourceComponent sourcePart = (SourceComponent) node;
		// A SourceComponent exists, so the letter depends on the engine. Otherwise a non-empty
		// transValues marks a current-controlled source.
		if (sourcePart != null) { // internal behavioral source
			if (SimulatorService.instance.engineType == EngineType.SPICE3F5) {
				return spiceName("B");
			} else {
				return spiceName((voltageControlled) ? "G" : "E");
			}
		} else if (!voltageControlled) {
			if (transValues.length > 0) {
				return spiceName("H");
			}
			return spiceName("E");
		} else {
			if (transValues.length > 0) {
				return spiceName("F");
			}
			return spiceName("G");
		}
	}

	public void setRange(double s, double d) throws SimulationError {
		SourceComponent sourcePart = (SourceComponent) node;
		if (sourcePart != null) {
			try {
				// Unlike refreshChanged, this writes straight into the active fields and activates
				// the staged ports, so no commit is needed afterwards.
				prevOutput = sourcePart.computeResidual();
				transValues = sourcePart.getControlCurrentValues();
				gains = sourcePart.getNodeValues();
			} catch (EvalException ee) {
				throw new SimulationError(getLabel()
						+ ": SpiceExpressionEvaluationException: "
						+ ee.getMessage());
			}
			sourceElements = nextSourceElements;
			inputPortsA = nextInputPortsA;
			inputPortsB = nextInputPortsB;
			updateOutputs();
		}
	}

	public void refreshChanged() throws EvalException {
		SourceComponent sourcePart = (SourceComponent) node;
		double maxerr = 0;
		// Reset first so that an element without a SourceComponent reports 0.
		relativeError = 0;
		if (sourcePart != null) {
			try {
				outputValue = sourcePart.computeResidual();
				branchValues = sourcePart.getControlCurrentValues();
				operatingValues = sourcePart.getNodeValues();
			} catch (EvalException ee) {
				throw new EvalException(getLabel() + ": " + ee.getMessage());
			}
			// The transfer-function value only widens the normaliser; it never enters the
			// difference.
			double value = sourcePart.transferFunctionValue.parsedValue.evaluate(simulator);
			double newMax = Math.max(
					Math.max(Math.abs(prevOutput), Math.abs(outputValue)),
					Math.abs(value));
			// Avoids 0/0 when all three magnitudes are zero. Example: prevOutput 2, outputValue
			// 2.5, value 3 gives 0.5/3 ≈ 0.167.
			if (newMax == 0) {
				relativeError = 0;
			} else {
				double abstol = Math.abs(prevOutput - outputValue);
				relativeError = abstol / newMax;
			}
			maxerr = relativeError; // relative change of the output value
			// A changed count of node values counts as a full change, at least 1.
			if (gains.length != operatingValues.length) {
				relativeError = Math.max(maxerr, 1);
			} else {
				for (int i = 0; i < gains.length; i++) {
					double diff = operatingValues[i] - gains[i];
					// diff is nonzero here, so the maximum magnitude is nonzero too. Example:
					// gains 4, operating 5 gives 1/5 = 0.2.
					if (diff != 0)
						diff = Math.abs(diff)
								/ Math.max(Math.abs(operatingValues[i]),
										Math.abs(gains[i]));
					if (diff > relativeError)
						relativeError = diff;
				}
				// The result is the larger of the output change and the worst node-value change.
				relativeError = Math.max(maxerr, relativeError);
			}
		}
	}

	public String getFileName() {
		SourceComponent sourcePart = (SourceComponent) node;
		if (sourcePart != null) {
			// An internal source yields null; otherwise the text is the comment name plus a
			// coefficient taken from transValues[0] or gains[0].
			return null;
		}
		String s = getComment();
		if (voltageControlled) {
			if (transValues.length > 0) {
				s += " gain " + transValues[0];
			} else {
				s += " transconductance " + gains[0];
			}
		} else {
			if (transValues.length > 0) {
				s += " transresistance " + transValues[0];
			} else {
				s += " gain " + gains[0];
			}
		}
		return s;
	}

	// write as expression source if possible
	public String getSourceName() throws EvalException {
		SourceComponent sourcePart = (SourceComponent) node;
		// Nets of pins 1 and 2 come first, then either the expression or the control reference.
		String s = getComment() + " " + getPinSignal(1).node.netName + " "
				+ getPinSignal(2).node.netName;
		if (sourcePart != null) {
			if (SimulatorService.instance.engineType == EngineType.SPICE3F5) {
				s += (voltageControlled) ? " I=" : " V=";
				s += sourcePart.transferFunctionValue.parsedValue.duplicate(simulator).getText();
			} else {
				s += " VALUE={"
						+ sourcePart.transferFunctionValue.parsedValue.duplicate(simulator).getText()
						+ "}";
			}
		} else if (transValues.length > 0) {
			// The current-controlled form names the sensing element through its own comment, then
			// gives the coefficient.
			s += " " + sourceElements[0].getComment() + " ";
			s += transValues[0];
		} else {
			// An unconnected control port fails here rather than producing text with a missing
			// net.
			if (inputPortsA[0].getPinSignal(1) == null) {
				throw new EvalException(getLabel()
						+ ": control port is not connected");
			}
			s += " " + inputPortsA[0].getPinSignal(1).node.netName + " "
					+ inputPortsB[0].getPinSignal(1).node.netName;
			s += " " + gains[0];
		}
		return s;
	}
}
