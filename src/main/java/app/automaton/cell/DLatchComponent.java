/*
 * Simulates a D latch with an active-low enable, and can also write it as an XSPICE d_dlatch
 * netlist entry. Two internal voltage sources, referenced to ground, drive the Q and Q-bar pins
 * through the loops. evaluate reads the data and clock pins' nextVoltage, updates the stored bit,
 * drives both outputs and returns how far they moved. It relies on vLow and vHigh, which setRange
 * loads from the supply rails while also seeding a random state.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SolverException;
import app.automaton.VoltageSource;

import com.taldavan.circuitsafari.SimulatorService;

public class DLatchComponent extends PowerGroundElement
{
	/**
	 * Pin numbers in use: 1 is data, 2 is clock, 4 is Q-bar and 5 is Q.
	 */
	public static final int[] PINS = {1,2,4,5};
	
	public Node groundNode;
	public Node supplyNode;

	@Override
	public boolean isAnalog()
	{
		return SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE;
	}

	public double vLow;
	public double vHigh;

	public VoltageSource qNode = new VoltageSource(true);
	public VoltageSource qBarNode = new VoltageSource(true);
	
	public DLatchComponent()
	{
		// clone re-finds these nodes and sources by their index in this array, so the order must
		// stay the same.
		children = new CircuitElement[]{this, supplyNode = new Node("VCC"), groundNode = new Node("0"), qNode, qBarNode};
		// Each inner array groups pins joined into one net: Q with qNode's first pin, Q-bar with
		// qBarNode's first pin, and ground with both sources' second pins.
		loops = new PartPin[][]{{new PartPin(supplyNode,1)},{new PartPin(this,5),new PartPin(qNode,1)},{new PartPin(this,4),new PartPin(qBarNode,1)},{new PartPin(this,1)},{new PartPin(this,2)},{new PartPin(groundNode,1),new PartPin(qNode,2),new PartPin(qBarNode,2)}};
	}
	
	@Override
	public double evaluate()
	{
		final double data = pins[1].node.nextVoltage;
		final double clock = pins[2].node.nextVoltage;

		// The logic threshold is the midpoint of the rails: vLow 0 and vHigh 5 give 2.5, so data
		// at 3 reads high and clock at 1 reads low.
		final double thresh = (vHigh + vLow) / 2;
		
		final boolean b = data > thresh;

		final boolean b2 = clock < thresh;
		// Set state based on data if clock is low
		if (b2)
			state = b;

		final boolean q = state;
		final boolean qBar = !state;
		
		final double newVQ = q ? vHigh : vLow;
		// Source levels are measured from ground, so with rails 0 and 5 a high Q sets level 5 and
		// a low Q sets 0.
		qNode.level = newVQ-vLow;
		
		CircuitSolver.Node outputNode = pins[5].node;
		// The return value is the larger of the two output voltage changes in this call, and it is
		// 0 once the outputs have settled.
		final double value = Math.abs(outputNode.voltage - newVQ);
		outputNode.voltage = newVQ;
		double d;
		
		final double newVQBar = qBar ? vHigh : vLow;
		qBarNode.level = newVQBar-vLow;
		
		outputNode = pins[4].node;
		
		d = Math.max(value, Math.abs(outputNode.voltage - newVQBar));
		outputNode.voltage = newVQBar;
		
		return d;
	}
	
	@Override
	public Object clone()
	{
		DLatchComponent model = (DLatchComponent)super.clone();
		// Fields are re-pointed by their position in children, so the clone refers to its own
		// copies.
		for (int i=0; i<children.length; i++)
		{
			if (children[i] == groundNode) model.groundNode = (Node)model.children[i];
			if (children[i] == supplyNode) model.supplyNode = (Node)model.children[i];
			if (children[i] == qNode) model.qNode = (VoltageSource)model.children[i];
			if (children[i] == qBarNode) model.qBarNode = (VoltageSource)model.children[i];
		}
		return model;
	}

	@Override
	public void setRange(double minVoltage, double maxVoltage) throws SolverException {
		super.setRange(minVoltage,maxVoltage);
		vLow = getGroundVoltage();
		vHigh = getPowerVoltage();

		// Randomize my initial state
		state = Math.random() >= 0.5;

		// The outputs are driven to match the random start state straight away, so they agree
		// before the first evaluate.
		final double newVQ = state ? vHigh : vLow;
		qNode.level = newVQ-vLow;
		// Each write is skipped while the pin's net or its node is still null.
		if (getPinSignal(5) != null && getPinSignal(5).node != null)
			getPinSignal(5).node.voltage = newVQ;
		final double newVQBar = !state ? vHigh : vLow;
		qBarNode.level = newVQBar-vLow;
		if (getPinSignal(4) != null && getPinSignal(4).node != null)
			getPinSignal(4).node.voltage = newVQBar;
	}

	@Override
	public Node getGroundPin()
	{
		return groundNode;
	}
	
	@Override
	public Node getPowerPin()
	{
		return supplyNode;
	}
	
	@Override
	public int[] getPinIndexes()
	{
		return PINS;
	}
	
	@Override
	public DigitalState getPinBounds(final int i)
	{
		// Pins 4 and 5 are outputs; every other index, including unused ones, reports as a digital
		// input.
		return (i == 5) || (i == 4) ? DigitalState.DIGITAL_OUTPUT : DigitalState.DIGITAL_INPUT;
	}
	
	public boolean state;

	@Override
	public String getSourceName()
	{
		// The ~ inverts the clock, so the XSPICE latch is enabled while clock is low, as in
		// evaluate; the two DZERO entries fill the set and reset ports.
		return spiceName("A")+
			' ' + getPinSignal(1).node.netName +
			" ~" + getPinSignal(2).node.netName +
			" DZERO DZERO" +
			' ' + getPinSignal(5).node.netName +
			' ' + getPinSignal(4).node.netName +
		
			" d_dlatch_" + getLabel()+
				'\n' +
				".model" +
					" d_dlatch_" + getLabel() +
					" d_dlatch";
	}
}
