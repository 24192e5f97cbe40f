/*
 * A composite element built from a current source driven through a terminal node, a diode
 * component, and a top and a bottom resistor, wired together through the loops pin groups.
 * loadParameters reads a SolarCellModel. It sets the resistors from its series and shunt
 * resistances and derives the diode's area and emission coefficient from short-circuit current,
 * open-circuit voltage and temperature. onEvent sets the source reading from those values scaled
 * by the service's light level, and setRange just runs onEvent. clone remaps each child field onto
 * the copied children.
 */
package app.sim.element;

import app.automaton.CircuitElement;
import app.automaton.CurrentSource;
import app.automaton.EventElement;
import app.automaton.PartPin;
import app.automaton.Element2;
import app.automaton.TerminalNode;
import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import app.circuit.element2.Resistor;
import circuit.element.DiodeElement;
import circuit.element.DiodeModel;
import circuit.element.DiodeModel2;
import circuit.element.ModelElement;
import circuit.element.Quantity;
import circuit.element.SolarCellModel;
import circuit.element2.DiodeComponent;
import circuit.element2.ShockleyDiodeModel;
import sim.state.CircuitState;

import com.taldavan.circuitsafari.SimulatorService;

	public class VoltageDivider extends PhasorElement implements EventElement, Steppable {
		public double supplyVoltage;
		public TerminalNode wiperNode;
		public CurrentSource outputNode;
		public DiodeComponent circuitSolver = new DiodeComponent();
		public Resistor topResistor = new Resistor(new circuit.element.Resistor()), bottomResistor = new Resistor(new circuit.element.Resistor());
	
		public VoltageDivider() {
			super();
			wiperNode = new TerminalNode(false);
			// The element itself is one of its own children. In each loops row, the pins are
			// grouped; for example, the third row groups topResistor pin 1, bottomResistor pin 1,
			// outputNode pin 2 and circuitSolver pin 1.
			children = new CircuitElement[] {this, outputNode = new CurrentSource(wiperNode), circuitSolver, topResistor, bottomResistor, wiperNode};
			loops = new PartPin[][]{
					{new PartPin(this, 1), new PartPin(wiperNode, 1)},
					{new PartPin(wiperNode, 2), new PartPin(topResistor, 2)},
					{new PartPin(topResistor, 1), new PartPin(bottomResistor, 1), new PartPin(outputNode, 2), new PartPin(circuitSolver, 1)},
					{new PartPin(bottomResistor, 2), new PartPin(this, 2), new PartPin(outputNode, 1), new PartPin(circuitSolver, 2)}
			};
		}
		
		@Override
		public void stampAc() {
			setScale(wiperNode.getBranchCurrent());
		}
		
		@Override
		public void loadParameters() {
			super.loadParameters();
			SolarCellModel model = (SolarCellModel)node;
			ModelElement modelElement;
			// supplyVoltage holds the short-circuit current value, which feeds vpl here and the
			// reading in onEvent.
			supplyVoltage = model.shortCircuitCurrentValue.numericValue;
			topResistor.setResistance(model.seriesResistanceValue.numericValue);
			bottomResistor.setResistance(model.shuntResistanceValue.numericValue);
			// i0 is the short-circuit current times a fixed factor, and it becomes the diode area
			// below.
			double i0 = model.shortCircuitCurrentValue.numericValue*3.3333333333333335;
			// vpl = Rs*Isc/Rsh + Isc. For example, Rs 1, Rsh 100 and Isc 2 give 0.02 + 2 = 2.02.
			double vpl = model.seriesResistanceValue.numericValue*supplyVoltage/model.shuntResistanceValue.numericValue + supplyVoltage;
			// ns = Voc / (Vt * ln(vpl/Is/i0)). A negative log argument gives NaN, which falls back
			// to 1 below.
			double ns = model.openCircuitVoltageValue.numericValue/(ShockleyDiodeModel.thermalVoltage(model.nominalTemperatureValue.numericValue)*Math.log(vpl/circuitSolver.model.baseSaturationCurrent/i0));
			modelElement = new DiodeElement();
				DiodeModel.area.setValue(modelElement, new Quantity(i0, DiodeModel.area.unit));
				if (Double.isNaN(ns))
					ns = 1;
				DiodeModel2.emissionProperty.setValue(modelElement, new Quantity(ns, DiodeModel2.emissionProperty.unit));
				// The parameters are loaded into the fresh DiodeElement before circuitSolver takes
				// its properties from it.
				modelElement.loadParameters(new CircuitState());
			circuitSolver.setProperties(modelElement);
			// The temperature is set after setProperties, then updateTemperatureParams recomputes
			// the temperature-dependent values.
			circuitSolver.model.temperatureParameter = model.tempValue;
			circuitSolver.model.updateTemperatureParams();
		}
	
		@Override
		public double getBranchCurrent() {
			// This element's branch current is the terminal node's.
			return wiperNode.getBranchCurrent();
		}
	
	
	
		@Override
		public Object clone() {
	        VoltageDivider c = (VoltageDivider)super.clone();
	        // Assumes c.children keeps the order of children, so each field is found by identity
	        // here and taken from the same index in the copy.
	        for (int i = 0; i < children.length; i++) {
	        	if (children[i] == wiperNode)
	        		c.wiperNode = (TerminalNode)c.children[i];
	        	if (children[i] == outputNode)
	        		c.outputNode = (CurrentSource)c.children[i];
	        	if (children[i] == circuitSolver)
	        		c.circuitSolver = (DiodeComponent)c.children[i];
	        	if (children[i] == topResistor)
	        		c.topResistor = (Resistor)c.children[i];
	        	if (children[i] == bottomResistor)
	        		c.bottomResistor = (Resistor)c.children[i];
	        }
            // The constructor tied outputNode to the original wiperNode. The copy must point at
            // its own wiperNode instead.
            c.outputNode.delegate = c.wiperNode;
	        return c;
	    }
	    
		@Override
		public void stampDc() {
			setComplex2(complexValue);
		}
	
		@Override
		public void onEvent() {
			// Same expression as vpl in loadParameters, scaled by light intensity; e.g. 2.02 at
			// intensity 0.5 gives 1.01.
			outputNode.reading = (topResistor.getValue2()*supplyVoltage/bottomResistor.getValue2() + supplyVoltage)*SimulatorService.instance.lightLevel;
		}
		
		@Override
		public int[] getPinIndexes() {
			return Element2.PINS_2;
		}
		
		@Override
		public String getType() {
			return "V";
		}
	
		@Override
		public void setRange(double range1, double range2) {
			// Setting the range only refreshes the source reading from the current light level.
			onEvent();
		}
	
	
	}
