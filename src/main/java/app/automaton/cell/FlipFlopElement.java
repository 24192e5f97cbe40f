/*
 * Models a clocked flip-flop or an SR latch with its own power and ground nets, for two simulation
 * paths. For the built-in engine, evaluate reads input node voltages against the midpoint of the
 * ground and power levels, updates the stored q and lastClock state, and writes both output node
 * voltages directly. For XSPICE, getSourceName emits the equivalent digital netlist and model
 * lines. loadParameters copies settings from the component and rebuilds the pin groups. setRange
 * seeds lowVoltage, highVoltage and a random initial state, which evaluate then reads.
 */
package app.automaton.cell;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.SolverException;
import app.automaton.VoltageSource;
import circuit.element.FlipFlop;
import circuit.element.PowerGroundComponent;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlipFlopElement extends PowerGroundElement
{
	/**
	 * type is still null here, so buildPinMap takes the non-latch branch and a fresh element gets
	 * clock and data groups until loadParameters rebuilds the map.
	 */
	public FlipFlopElement()
	{
		qOutput = new VoltageSource(true);
		qBarOutput = new VoltageSource(true);
		
		qOutput.hidden = true;
		qBarOutput.hidden = true;
		
		pinIndices = new int[0];
		
		groundNode = new Node("0");
		groundNode = (Node)groundNode.clone();
		groundNode.setPrefix(depth);
		
		vccNode = new Node("VCC");
		vccNode = (Node)vccNode.clone();
		vccNode.setPrefix(depth);
		
		buildPinMap();
	}
	
	@Override
	public void loadParameters()
	{
		// Net names, type, delays and set/reset flags all come from the component, and new VCC and
		// ground nodes replace the ones made by the constructor.
		FlipFlop top = (FlipFlop)(PowerGroundComponent)node;
		
		vccNode = new Node(top.powerNetValue.text);
		vccNode.setPrefix(depth);
		
		groundNode = new Node(top.groundNetValue.text);
		groundNode.setPrefix(depth);
		
		type = top.flipFlopType;
		
		riseDelay = top.riseDelayValue.numericValue;
		fallDelay = top.fallDelayValue.numericValue;
		dataDelay = top.dataDelayValue.numericValue;
		enableDelay = top.enableDelayValue.numericValue;
		clockDelay = top.clockDelayValue.numericValue;
		setDelay = top.setDelayValue.numericValue;
		resetDelay = top.resetDelayValue.numericValue;
		hasSet = top.setInputActive();
		hasReset = top.resetInputActive();
		// When true, evaluate treats the set and reset inputs as active-low.
		invertInput = top.usesNandLatch();
		
		// Must run last because type, hasSet and hasReset decide which pin groups and pin indices
		// exist.
		buildPinMap();
	}
	
	@Override
	public boolean isAnalog()
	{
		// Reports analog only while the global engine is XSPICE, whatever this element's own
		// settings are.
		return SimulatorService.instance.engineType == CircuitSolver.EngineType.XSPICE;
	}
	
	/**
	 * The first four loops groups are always VCC, Q, Qb and GND. Single-pin groups follow in this
	 * order: clock, data, K, set, reset. pinIndices lists the same pins in the same order after Q
	 * and Qb.
	 */
	public final void buildPinMap()
	{
		// clone locates the nodes and sources by matching them against this array, so any object
		// added here that a field refers to needs a matching case there.
		CircuitElement[] temp = new CircuitElement[5];
		temp[0] = this;
		temp[1] = vccNode;
		temp[2] = groundNode;
		temp[3] = qOutput;
		temp[4] = qBarOutput;
		
		children = temp;
		
		// Each output source has pin 1 grouped with an element output and pin 2 in the GND group,
		// so its level is measured from ground.
		PartPin[][] temp2 = new PartPin[4][];
		
		temp2[0] = new PartPin[1]; //VCC
		temp2[0][0] = new PartPin(vccNode, 1);
		
		temp2[1] = new PartPin[2]; //Q
		temp2[1][0] = new PartPin(this, 7);
		temp2[1][1] = new PartPin(qOutput, 1);
		
		temp2[2] = new PartPin[2]; //Qb
		temp2[2][0] = new PartPin(this, 6);
		temp2[2][1] = new PartPin(qBarOutput, 1);
		
		temp2[3] = new PartPin[3]; //GND
		temp2[3][0] = new PartPin(groundNode, 1);
		temp2[3][1] = new PartPin(qOutput, 2);
		temp2[3][2] = new PartPin(qBarOutput, 2);
		
		loops = temp2;
		pinIndices = new int[]{7, 6}; //Q, Qb
		
		// Example: a D flip-flop with set but no reset ends with seven groups and pinIndices {7,
		// 6, 2, 1, 3}.
		if(type == FlipFlopType.SrNandLatch || type == FlipFlopType.SrNorLatch)
		{
			//Latches have no clock or data pin
		}else
		{
			//Clock
			List<PartPin[]> newPinMap = new ArrayList<PartPin[]>(Arrays.asList(loops));
			
			PartPin[] newPinSet = new PartPin[1];
			newPinSet[0] = new PartPin(this, 2);
			
			newPinMap.addAll(Arrays.asList(new PartPin[][]{newPinSet}));
			
			loops = newPinMap.toArray(new PartPin[0][0]);
			
			int[] newPinsArray = new int[pinIndices.length+1];
			
			for(int j = 0;j < pinIndices.length;j++)
			{
				newPinsArray[j] = pinIndices[j];
			}
			
			newPinsArray[newPinsArray.length-1] = 2; //Clock
			pinIndices = newPinsArray;
			
			//Data
			newPinMap = new ArrayList<PartPin[]>(Arrays.asList(loops));
			
			newPinSet = new PartPin[1];
			newPinSet[0] = new PartPin(this, 1);
			
			newPinMap.addAll(Arrays.asList(new PartPin[][]{newPinSet}));
			
			loops = newPinMap.toArray(new PartPin[0][0]);
			
			newPinsArray = new int[pinIndices.length+1];
			
			for(int j = 0;j < pinIndices.length;j++)
			{
				newPinsArray[j] = pinIndices[j];
			}
			
			newPinsArray[newPinsArray.length-1] = 1; //Data
			pinIndices = newPinsArray;
		}
		if(type == FlipFlopType.JkFlipFlop)
		{
			//JK
			List<PartPin[]> newPinMap = new ArrayList<PartPin[]>(Arrays.asList(loops));
			
			PartPin[] newPinSet = new PartPin[1];
			newPinSet[0] = new PartPin(this, 9);
			
			newPinMap.addAll(Arrays.asList(new PartPin[][]{newPinSet}));
			
			loops = newPinMap.toArray(new PartPin[0][0]);
			
			int[] newPinsArray = new int[pinIndices.length+1];
			
			for(int j = 0;j < pinIndices.length;j++)
			{
				newPinsArray[j] = pinIndices[j];
			}
			
			newPinsArray[newPinsArray.length-1] = 9; //K
			pinIndices = newPinsArray;
		}
		if(hasSet)
		{
			//Set
			List<PartPin[]> newPinMap = new ArrayList<PartPin[]>(Arrays.asList(loops));
			
			PartPin[] newPinSet = new PartPin[1];
			newPinSet[0] = new PartPin(this, 3);
			
			newPinMap.addAll(Arrays.asList(new PartPin[][]{newPinSet}));
			
			loops = newPinMap.toArray(new PartPin[0][0]);
			
			int[] newPinsArray = new int[pinIndices.length+1];
			
			for(int j = 0;j < pinIndices.length;j++)
			{
				newPinsArray[j] = pinIndices[j];
			}
			
			newPinsArray[newPinsArray.length-1] = 3;
			pinIndices = newPinsArray;
		}
		if(hasReset)
		{
			//Reset
			List<PartPin[]> newPinMap = new ArrayList<PartPin[]>(Arrays.asList(loops));
			
			PartPin[] newPinSet = new PartPin[1];
			newPinSet[0] = new PartPin(this, 5);
			
			newPinMap.addAll(Arrays.asList(new PartPin[][]{newPinSet}));
			
			loops = newPinMap.toArray(new PartPin[0][0]);
			
			int[] newPinsArray = new int[pinIndices.length+1];
			
			for(int j = 0;j < pinIndices.length;j++)
			{
				newPinsArray[j] = pinIndices[j];
			}
			
			newPinsArray[newPinsArray.length-1] = 5;
			pinIndices = newPinsArray;
		}
	}
	
	@Override
	public double evaluate()
	{
		boolean qHigh = false;
		boolean qbHigh = true;
		
		// With ground at 0 V and power at 5 V, any input above 2.5 V counts as high.
		double triggerLevel = (highVoltage + lowVoltage) / 2.0;
		
		//Check states of pins
		boolean clockState = false;
		boolean setState = false;
		boolean resetState = false;
		
		switch(type)
		{
		case DFlipFlop:
		case JkFlipFlop:
		case TFlipFlop:
			clockState = pins[2].node.nextVoltage > triggerLevel;
			
			break;
		case DLatch:
			//Enable is active low
			clockState = pins[2].node.nextVoltage < triggerLevel;
			
			break;
		case SrNandLatch:
		case SrNorLatch:
			//Latches only use the set and reset pins
			break;
		}
		
		// With invertInput set, a low set pin is active; for example, 0 V reads as false and then
		// flips to true.
		if(hasSet)
		{
			setState = pins[3].node.nextVoltage > triggerLevel;
			
			if(invertInput)
			{
				//Invert input state
				setState = !setState;
			}
		}
		
		if(hasReset)
		{
			resetState = pins[5].node.nextVoltage > triggerLevel;
			
			if(invertInput)
			{
				//Invert input state
				resetState = !resetState;
			}
		}
		
		if(setState)
		{
			if(resetState) //Both active
			{
				// With set and reset both active, q becomes random, and both outputs are forced to
				// the same level: high when the inputs are inverted, otherwise low.
				q = Math.random() >= 0.5;
				
				//Both outputs take the same level
				qHigh = invertInput;
				qbHigh = invertInput;
			}else
			{
				q = true;
				qHigh = true;
				qbHigh = false;
			}
		}else if(resetState)
		{
			// The qHigh and qbHigh defaults of false and true already match q being false.
			q = false;
		}else
		{
			// Only reached when neither set nor reset is active, so asynchronous inputs always win
			// over the clock.
			switch(type)
			{
			case DFlipFlop:
				// Acts on a rising edge only, meaning high now but not high on the previous call.
				if(clockState && !lastClock)
				{
					q = pins[1].node.nextVoltage > triggerLevel;
				}
				
				break;
			case JkFlipFlop:
				if(clockState && !lastClock)
				{
					boolean jState = pins[1].node.nextVoltage > triggerLevel;
					boolean kState = pins[9].node.nextVoltage > triggerLevel;
					
					// J and K both high toggles q, J alone sets it, K alone clears it, and neither
					// holds it.
					if(jState && kState)
					{
						q = !q;
					}else if(jState)
					{
						q = true;
					}else if(kState)
					{
						q = false;
					}
				}
				
				break;
			case DLatch:
				if(clockState)
				{
					q = pins[1].node.nextVoltage > triggerLevel;
				}
				
				break;
			case SrNandLatch:
			case SrNorLatch:
				break;
			case TFlipFlop:
				// Toggles on a rising edge only while pin 1 is high.
				if(clockState && !lastClock && pins[1].node.nextVoltage > triggerLevel)
				{
					q = !q;
				}
				
				break;
			}
			
			qHigh = q;
			qbHigh = !q;
		}
		
		// Stored even when set or reset overrode the clock, so a clock edge that occurs during set
		// or reset does not fire after release.
		lastClock = clockState;
		
		//Update voltages
		double qVoltage = qHigh ? highVoltage : lowVoltage;
		// The source level is relative to ground. With low 1 V and high 5 V, a high Q gives level
		// 4.
		double wantedChange = qVoltage - lowVoltage;
		qOutput.level = wantedChange;
		
		double resVoltage = 0; //Change of each output and the largest of them
		double resDelta = 0;
		
		CircuitSolver.Node node = pins[7].node;
		// The step is measured before the node is overwritten.
		resVoltage = Math.abs(node.voltage - qVoltage);
		node.voltage = qVoltage;
		
		resDelta = resVoltage;
		
		qVoltage = qbHigh ? highVoltage : lowVoltage;
		wantedChange = qVoltage - lowVoltage;
		qBarOutput.level = wantedChange;
		
		node = pins[6].node;
		resVoltage = Math.abs(node.voltage - qVoltage);
		node.voltage = qVoltage;
		
		resDelta = Math.max(resDelta, resVoltage);
		
		// Returns the larger of the two output steps. A full flip from 0 V to 5 V returns 5, and
		// no change returns 0.
		return resDelta;
	}
	
	@Override
	public Object clone()
	{
		FlipFlopElement newElem = (FlipFlopElement)super.clone();
		
		//Find nodes in the element list of the original, but replace them in the copy
		for(int j = 0;j < children.length;j++)
		{
			if(children[j] == groundNode)
			{
				newElem.groundNode = (Node)newElem.children[j];
			}
			
			if(children[j] == vccNode)
			{
				newElem.vccNode = (Node)newElem.children[j];
			}
			
			if(children[j] == qOutput)
			{
				newElem.qOutput = (VoltageSource)newElem.children[j];
			}
			
			if(children[j] == qBarOutput)
			{
				newElem.qBarOutput = (VoltageSource)newElem.children[j];
			}
		}
		
		return newElem;
	}
	
	@Override
	public void setRange(double voltage, double currentChange)
		throws SolverException
	{
		super.setRange(voltage, currentChange);
		
		lowVoltage = getGroundVoltage();
		highVoltage = getPowerVoltage();
		
		// Both q and lastClock start random, so if the clock is already high, the first evaluate
		// may or may not see a rising edge.
		q = Math.random() >= 0.5;
		lastClock = Math.random() >= 0.5;
		
		boolean qb = !q;
		
		double qVoltage = q ? highVoltage : lowVoltage;
		double wantedChange = qVoltage - lowVoltage;
		qOutput.level = wantedChange;
		
		// Output pins may not be connected yet, so node voltages are only written when a pin
		// signal exists.
		CircuitSolver.Node node = getPinSignal(7) == null ? null : getPinSignal(7).node;
		
		if(node != null)
		{
			node.voltage = qVoltage;
		}
		
		qVoltage = qb ? highVoltage : lowVoltage;
		wantedChange = qVoltage - lowVoltage;
		qBarOutput.level = wantedChange;
		
		node = getPinSignal(6) == null ? null : getPinSignal(6).node;
		
		if(node != null)
		{
			node.voltage = qVoltage;
		}
	}
	
	@Override
	public Node getGroundPin()
	{
		return groundNode;
	}
	
	@Override
	public Node getPowerPin()
	{
		return vccNode;
	}
	
	@Override
	public int[] getPinIndexes()
	{
		return pinIndices;
	}
	
	@Override
	public Element2.DigitalState getPinBounds(int index)
	{
		// Only pins 7 (Q) and 6 (Qb) drive. Every other index, including ones the type does not
		// use, reports as an input.
		return index == 7 || index == 6 ? Element2.DigitalState.DIGITAL_OUTPUT : Element2.DigitalState.DIGITAL_INPUT;
	}
	
	@Override
	public String getSourceName()
	{
		// Builds an XSPICE digital instance line, then its .model line. For flip-flops, the delay
		// parameters are appended below, on the same model line.
		String a1 = spiceName("A");
		
		String result = a1;
		
		switch(type)
		{
		case DFlipFlop:
			result += " " + getPinSignal(1).node.netName + " ";
			result += getPinSignal(2).node.netName;
			// In the netlist, "~" inverts an input. An unused set or reset connects to the net
			// named DZERO.
			result += hasSet ? " ~" + getPinSignal(3).node.netName : " DZERO";
			result += hasReset ? " ~" + getPinSignal(5).node.netName : " DZERO";
			result += " " + getPinSignal(7).node.netName;
			result += " " + getPinSignal(6).node.netName;
			result += " dff_" + getLabel() + "\n";
			
			result += ".model dff_" + getLabel() + " d_dff clk_delay = " +
					clockDelay;
			
			break;
		case JkFlipFlop:
			result += " " + getPinSignal(1).node.netName + " " + getPinSignal(9).node.netName +
					" " + getPinSignal(2).node.netName;
			result += hasSet ? " ~" + getPinSignal(3).node.netName : " DZERO";
			result += hasReset ? " ~" + getPinSignal(5).node.netName : " DZERO";
			result += " " + getPinSignal(7).node.netName;
			result += " " + getPinSignal(6).node.netName;
			result += " jkff_" + getLabel() + "\n";
			
			result += ".model jkff_" + getLabel() + " d_jkff clk_delay = " +
					clockDelay;
			
			break;
		case DLatch:
			// Enable goes out inverted, which matches evaluate treating a low enable as active.
			result += " " + getPinSignal(1).node.netName + " ~";
			result += getPinSignal(2).node.netName;
			result += hasSet ? " ~" + getPinSignal(3).node.netName : " DZERO";
			result += hasReset ? " ~" + getPinSignal(5).node.netName : " DZERO";
			result += " " + getPinSignal(7).node.netName;
			result += " " + getPinSignal(6).node.netName;
			result += " d_dlatch_" + getLabel() + "\n";
			
			result += ".model d_dlatch_" + getLabel() + " d_dlatch data_delay = " +
					dataDelay + " enable_delay = " + enableDelay;
			
			break;
		case SrNandLatch:
			// Two cross-coupled NAND gates: set with Qb drives Q, and reset with Q drives Qb.
			result += "[ " + getPinSignal(3).node.netName + " " + getPinSignal(6).node.netName;
			result += "] " + getPinSignal(7).node.netName;
			result += " nand1_" + getLabel() + "\n";
			
			result += ".model nand1_" + getLabel() + " d_nand rise_delay = " +
					riseDelay + " fall_delay = " + fallDelay + "\n";
			
			result += spiceName("A2");
			
			result += "[ " + getPinSignal(5).node.netName + " " + getPinSignal(7).node.netName;
			result += "] " + getPinSignal(6).node.netName;
			result += " nand2_" + getLabel() + "\n";
			
			result += ".model nand2_" + getLabel() + " d_nand rise_delay = " +
					riseDelay + " fall_delay = " + fallDelay;
			
			break;
		case SrNorLatch:
			// The NOR form swaps the inputs: reset with Qb drives Q, and set with Q drives Qb.
			result += "[ " + getPinSignal(5).node.netName + " " + getPinSignal(6).node.netName;
			result += "] " + getPinSignal(7).node.netName;
			result += " nor1_" + getLabel() + "\n";
			
			result += ".model nor1_" + getLabel() + " d_nor rise_delay = " +
					riseDelay + " fall_delay = " + fallDelay + "\n";
			
			result += spiceName("A2");
			
			result += "[ " + getPinSignal(3).node.netName + " " + getPinSignal(7).node.netName;
			result += "] " + getPinSignal(6).node.netName;
			result += " nor2_" + getLabel() + "\n";
			
			result += ".model nor2_" + getLabel() + " d_nor rise_delay = " +
					riseDelay + " fall_delay = " + fallDelay;
			
			break;
		case TFlipFlop:
			result += " " + getPinSignal(1).node.netName + " ";
			result += getPinSignal(2).node.netName;
			result += hasSet ? " ~" + getPinSignal(3).node.netName : " DZERO";
			result += hasReset ? " ~" + getPinSignal(5).node.netName : " DZERO";
			result += " " + getPinSignal(7).node.netName;
			result += " " + getPinSignal(6).node.netName;
			result += " tff_" + getLabel() + "\n";
			
			result += ".model tff_" + getLabel() + " d_tff clk_delay = " +
					clockDelay;
			
			break;
		}
		
		if(type != FlipFlopType.SrNandLatch && type != FlipFlopType.SrNorLatch)
		{
			// An unused set or reset still gets a delay of 1E-9, written as "1.0E-9", and the
			// whole tail joins the clock or data delay on one line.
			result += " set_delay = " + (hasSet ? setDelay : 1E-9);
			result += " reset_delay = " + (hasReset ? resetDelay : 1E-9);
			result += " rise_delay = " + riseDelay;
			result += " fall_delay = " + fallDelay;
		}
		
		return result;
	}
	
	/**
	 * Copied from usesNandLatch. It also picks the level both outputs take when set and reset are
	 * both active.
	 */
	public boolean invertInput;
	
	/**
	 * Hidden sources placed in the Q and Qb pin groups. Their levels follow the outputs.
	 */
	public VoltageSource qOutput, qBarOutput;
	
	//Latching state
	public boolean q, lastClock;
	
	//Used for transient engine
	public double lowVoltage, highVoltage;
	
	//Model information
	public FlipFlopType type;
	/**
	 * Used only in netlist output. Rise and fall apply to every type, data and enable to DLatch,
	 * clock to the D, JK and T types, and set and reset to all non-latch types.
	 */
	public double riseDelay, fallDelay, dataDelay,
		enableDelay, clockDelay, setDelay,
		resetDelay;
	
	/**
	 * Each flag adds a pin group and makes evaluate read pin 3 or pin 5.
	 */
	public boolean hasSet, hasReset;
	
	/**
	 * Pin use by type: data or J or T on pin 1, clock or enable on pin 2, K on pin 9. The SR
	 * latches use only set on pin 3 and reset on pin 5.
	 */
	public static enum FlipFlopType
	{
		DFlipFlop, JkFlipFlop, DLatch, SrNandLatch, SrNorLatch,
		TFlipFlop;
	}
	
	/**
	 * Lists Q and Qb first, then the optional input pins, in the same order as the loops groups
	 * that follow the first four.
	 */
	public int[] pinIndices;
	
	/**
	 * Nets named from the component's power and ground values, prefixed by depth.
	 */
	public Node groundNode, vccNode;
}
