/*
 * Wraps one diode element whose two pins map straight onto the stage's pins 1 and 2, and keeps a
 * smoothed current. step stores a voltage, and onEvent uses it to set the filter frequency before
 * passing computeCurrent through the three-stage filter into current; setRange zeroes current and
 * resets the filter.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.NetworkPort;
import app.automaton.PartPin;
import com.taldavan.circuitsafari.SimulatorService;
import math.filter.CascadeFilter;
import math.filter.CascadedFilter;

/**
 * 
 * Обёртка над диодным элементом; ток диода сглаживается каскадным фильтром.
 * 
 */
public class Stage extends app.automaton.CompositeElement implements Branch, EventElement, NetworkPort {

	public Branch element;
	public CascadeFilter solver;

	public double current;
	public double voltage;

	public Stage() {
		this.solver = new CascadedFilter();
		SimulatorService service = SimulatorService.instance;
		// Registration happens only when a service instance already exists.
		if (service != null) {
			service.registerElement();
		}
		this.element = new DiodeElement();
		this.solver.setStageCount(3);
		this.children = new CircuitElement[]{ this, element };
		this.loops = new PartPin[][]{
			{
				new PartPin(this, 1),
				new PartPin(element, 1),
			},
			{
				new PartPin(this, 2),
				new PartPin(element, 2),
			},
		};
	}

	@Override
	public void step(double value) {
		voltage = value;
	}

	public double computeCurrent() {
		if (element instanceof DiodeElement) {
			return ((DiodeElement)element).getBranchCurrent();
		} else {
			// A non-DiodeElement is read as a DiodeComponent; its temperature is evaluated when
			// one is specified, and otherwise the requested temperature is used.
			final var ld = (DiodeComponent)element;
			double tempK = (ld.hasTemperature()) ? ld.model.evaluateSpecifiedTemperature() : ld.model.requestedTemperature;
			double Vd = 0;
			var model = ld.model;
			// For the checked engine type, the junction voltage is the pin 1 voltage less the drop
			// across series resistance divided by offsetB; other engines use the stored
			// junctionVoltage.
			if (SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN) {
				double Vc = model.getPinVoltage(1);
				double Rs = model.seriesResistance / model.offsetB;
				double fvt = model.getPinEnergy(1, 2);
				double vt = model.getMatrixValue(1, 2);
				double Vid = (fvt - vt) / model.loadResistance;
				double I = model.getCurrent(1, 2);
				Vd = Vc - ((I + Vid) * Rs);
			} else
				Vd = model.junctionVoltage;

			double ii = 0;
			// Current is solved only for positive Vd and is scaled by offsetB; zero or negative Vd
			// gives 0.
			if (Vd > 0)
				ii = ShockleyDiodeModel.solveOperatingPoint(Vd, 0.0, model.saturationCurrent,
					model.emissionCoefficient, tempK, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.5, model.seriesResistance / model.offsetB)
						.current * model.offsetB;

			return ii;
		}
	}

	@Override
	public void loadParameters() {
		var part = this.node;
		element.setProperties(part);
	}

	@Override
	public Object clone() {
		Stage o = (Stage)super.clone();

		for (int i = 0; i < children.length; ++i)
			if (children[i] == solver)
				o.solver = (CascadeFilter)o.children[i];
		// If no child matched, the clone would share this filter, so it gets its own three-stage
		// filter.
		if (o.solver == solver) {
			o.solver = new CascadedFilter();
			o.solver.setStageCount(3);
		}

		for (int i = 0; i < children.length; ++i)
			if (children[i] == element)
				o.element = (Branch)o.children[i];

		return o;
	}

	@Override
	public void setRange(double maxVoltage, double gain) {
		current = 0;
		solver.reset();
	}

	@Override
	public void onEvent() {
		solver.setFrequency(voltage * 10);
		current = solver.process(computeCurrent());
	}

	@Override
	public String getType() {
		return "D";
	}

	@Override
	public int[] getPinIndexes() {
		return Element2.PINS_2;
	}
}
