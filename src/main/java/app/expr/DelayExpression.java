/*
 * Builds a delay element as a fixed sub-circuit. A behavioral source, driven by the function's
 * equation, feeds a lossless transmission line whose delay is the given expression. The line's far
 * end is terminated by a 50-ohm resistor, and a voltage-controlled voltage source with control
 * value 0.02 connects to the named output node. The constructor creates every child and groups
 * their pins in loops; the element exposes no pins of its own.
 */
package app.expr;

import app.automaton.CircuitElement;
import app.automaton.CompositeElement;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.VoltageCurrentSource;
import app.circuit.editor.CircuitState;
import app.circuit.element2.LossyTransmissionLine;
import app.circuit.element2.Resistor;
import app.sim.controlled.VoltageControlledVoltageSource;
import app.util.PaintUtil;
import circuit.element.LossyLine;
import circuit.element.Quantity;
import circuit.element.SimpleComponent;
import circuit.element.SourceElement;

import java.util.List;

public class DelayExpression extends CompositeElement
{
	public final CircuitState context;
	public final Expression expression;
	public final FunctionExpression sourceDef;
	public final String nodeName;
	public final List inputs;
	/**
	 * Holds a single null entry, so getPinMap(0) yields null and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[][] portMap;

	@Override
	public int[] getPinIndexes() {
		return Element2.NO_PINS;
	}

	@Override
	public int[] getPinMap(int pinIndex) {
		return portMap[pinIndex];
	}

	public String getType() {
		return "DELAY";
	}

	public DelayExpression(FunctionExpression sourceDef, CircuitState context, String nodeName, Expression expression, List inputs) {
		this.sourceDef = sourceDef;
		this.context = context;
		this.nodeName = nodeName;
		this.expression = expression;
		this.inputs = inputs;

		Node node0 = new Node("0");
		node0.setState(context);
		Node output = new Node(nodeName);
		output.setState(context);
		LossyTransmissionLine tin = new LossyTransmissionLine();
		LossyLine tinDef = new LossyLine();

		// The impedance is 50 in the property's own unit, the same figure as the resistor below.
		// The delay is stored as the expression's text rather than as a number.
		LossyLine.characteristicImpedance.setValue(tinDef, new Quantity(50, LossyLine.characteristicImpedance.unit));
		LossyLine.delay.apply(tinDef, expression.getText());
		LossyLine.isLossy.apply(tinDef, LossyLine.isLossy.falseValue);
		tin.setProperties(tinDef);
        tin.invalidate();
		tin.setState(context);
		tin.setDescription(
			new StringBuilder().append(tin.getType()).append('$').append(Element2.nextName()).toString());
		VoltageCurrentSource source = new VoltageCurrentSource(true);
		source.setState(context);
		
		SimpleComponent simpleDef = new SimpleComponent();
		simpleDef.applyDefaults();
		SourceElement.modeProperty.apply(simpleDef, "BEHAVIORAL_SOURCE");
		// The source equation is the left side of sourceDef with its function applied to inputs,
		// stored as text.
		simpleDef.equationProperty.apply(simpleDef, sourceDef.left.applyFunctions(context, inputs).getText());
		source.setProperties(simpleDef);
		Resistor resistor = new Resistor(PaintUtil.fromDouble(50));
		resistor.setState(context);
		VoltageControlledVoltageSource vcvs = new VoltageControlledVoltageSource();
		vcvs.setState(context);
		vcvs.setControlValue(0.02d);
		children = new CircuitElement[] {source, tin, resistor, vcvs, node0, output};
		// Each inner array groups child pins. The first links line pin 1 with source pin 2, the
		// second gathers every pin tied to node0, the third joins line pin 3, the resistor and
		// vcvs pin 3, and the last joins vcvs pin 1 to output.
		loops = new PartPin[][] {
			new PartPin[] {
				new PartPin(tin, 1),
				new PartPin(source, 2)
			},
			new PartPin[] {
				new PartPin(source, 1),
				new PartPin(tin, 2),
				new PartPin(tin, 4),
				new PartPin(node0, 1),
				new PartPin(resistor, 2),
				new PartPin(vcvs, 4),
				new PartPin(vcvs, 2)
			},
			new PartPin[] {
				new PartPin(tin, 3),
				new PartPin(resistor, 1),
				new PartPin(vcvs, 3)
			},
			new PartPin[] {
				new PartPin(vcvs, 1),
				new PartPin(output, 1)
			}
		};
		this.portMap = new int[][] {null};
	}
}
