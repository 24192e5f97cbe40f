/*
 * Simulates an edge-triggered D flip-flop with active-low set and reset, and can also write it as
 * an XSPICE d_dff netlist entry. Two internal voltage sources, referenced to ground, drive the Q
 * and Q-bar pins through the loops. evaluate keeps the clock level from its previous call to
 * detect rising edges, so it has to run on each step. setRange has to run first, because it loads
 * the rail voltages and seeds a random state and clock history.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SolverException;
import app.automaton.VoltageSource;

import com.taldavan.circuitsafari.SimulatorService;

public class DffComponent extends PowerGroundElement
{
	/**
	 * Pin numbers in use: 1 is data, 2 clock, 3 set, 5 reset, 6 Q-bar and 7 Q.
	 */
	public static final int[] PINS = {1,2,3,5,6,7};
	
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
	
	public DffComponent()
	{
		// clone matches these children by their position in the array, so this order must stay the
		// same.
		children = new CircuitElement[]{this, supplyNode = new Node("VCC"), groundNode = new Node("0"), qNode, qBarNode};
		loops = new PartPin[][]{{new PartPin(supplyNode,1)},{new PartPin(this,7),new PartPin(qNode,1)},{new PartPin(this,6),new PartPin(qBarNode,1)},{new PartPin(this,5)},{new PartPin(this,3)},{new PartPin(this,1)},{new PartPin(this,2)},{new PartPin(groundNode,1),new PartPin(qNode,2),new PartPin(qBarNode,2)}};
	}
	
	
	@Override
	public double evaluate()
	{
		double set = pins[3].node.nextVoltage;
		double reset = pins[5].node.nextVoltage;
		
		final double data = pins[1].node.nextVoltage;
		final double clk = pins[2].node.nextVoltage;
		// With rails 0 and 5 the threshold is 2.5; set and reset count as active below it, and
		// data and clock count as high above it.
		final double thresh = (vHigh + vLow) / 2;
		
		final boolean b = set < thresh;
		final boolean b2 = reset < thresh;

		final boolean b3 = data > thresh;
		final boolean b4 = clk > thresh;
		
		boolean q;
		boolean qBar;
		
		if (b) // set
		{
			if (b2)
			{
				state = Math.random() >= .5; // Set and reset both active: random stored state, both outputs high
				q = true;
				qBar = true;
			}
			else
			{
				q = state = true;
				qBar = false;
			}
		}
		else if (b2) // reset
		{
			q = state = false;
			qBar = true;
		}
		else if (b4 && !previousClock) // Rising clock edge
		{
			q = state = b3;
			qBar = !b3;
		}
		else
		{
			q = state;
			qBar = !state;
		}
		
		// Stored on every call, so a rising edge is seen only when one evaluate reads the clock
		// low and the next reads it high: clock at 1 then 4, with data at 4 and set and reset
		// high, makes Q high.
		previousClock = b4;
		
		final double newVQ = q ? vHigh : vLow;
		qNode.level = newVQ-vLow;
		
		CircuitSolver.Node outputNode = pins[7].node;
		// The return value is the larger output change: Q going from 0 to 5 while Q-bar goes from
		// 5 to 0 returns 5, and settled outputs return 0.
		final double d = Math.abs(outputNode.voltage - newVQ);
		outputNode.voltage = newVQ;
		double value3;
		
		final double newVQBar = qBar ? vHigh : vLow;
		qBarNode.level = newVQBar-vLow;
		
		outputNode = pins[6].node;
		
		value3 = Math.max(d, Math.abs(outputNode.voltage - newVQBar));
		outputNode.voltage = newVQBar;
		
		return value3;
	}
	
	@Override
	public Object clone()
	{
		DffComponent model = (DffComponent)super.clone();
		
		// Fields are re-pointed by their position in children, so the clone refers to its own
		// copies rather than to this instance's.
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
		// Because the clock history starts random, a high clock on the first evaluate may or may
		// not be taken as a rising edge.
		previousClock = Math.random() >= 0.5;

		final double newVQ = state ? vHigh : vLow;
		qNode.level = newVQ-vLow;
		// Writes are skipped while a pin's net or its node is still null.
		CircuitSolver.Net ref = getPinSignal(7);
		if (ref != null && ref.node != null)
			ref.node.voltage = newVQ;
		final double newVQBar = !state ? vHigh : vLow;
		qBarNode.level = newVQBar-vLow;
		ref = getPinSignal(6);
		if (ref != null && ref.node != null)
			ref.node.voltage = newVQBar;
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
		// Pins 6 and 7 are outputs; every other index reports as a digital input.
		return (i == 7) || (i == 6) ? DigitalState.DIGITAL_OUTPUT : DigitalState.DIGITAL_INPUT;
	}
	
	public boolean state;
	public boolean previousClock;

	@Override
	public String getSourceName()
	{
		// The port order is data, clock, set, reset, Q and Q-bar; the ~ on set and reset makes
		// them active low, as in evaluate.
		return spiceName("A")+
			' ' + getPinSignal(1).node.netName +
			' ' + getPinSignal(2).node.netName +
			" ~" + getPinSignal(3).node.netName +
			" ~" + getPinSignal(5).node.netName +
			' ' + getPinSignal(7).node.netName +
			' ' + getPinSignal(6).node.netName +
		
			" dff_" + getLabel()+
				'\n' +
				".model" +
					" dff_" + getLabel() +
					" d_dff";
	}
}
