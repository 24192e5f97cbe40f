/*
 * Base for two-node stateful elements, holding a mode that starts as NORMAL, several flags, and
 * two growable lists of indexed values and derivatives.
 */
package circuit.element2;

import app.automaton.Element2;

import java.util.ArrayList;
import java.util.List;

public abstract class StatefulElement extends Element2 implements Stateful {

    public boolean reversed;
	public List<Double> values = new ArrayList<>();
    public double timeStep;
    public double level;
    public List<Double> derivatives = new ArrayList<>();
    public double result;
    public boolean tripped;
    public Mode mode;
    public boolean enabled;
    public boolean changed = false;

    public static enum Mode {
		NORMAL,
		OPEN_CIRCUIT,	
		SHORT_CIRCUIT;
	}

	public StatefulElement() { 
		mode = Mode.NORMAL; 
	}

    public abstract int getNodeA();

    public abstract int getNodeB();

	/**
	 * Both reads and writes pad the list with zeros up to the index, so reading index 3 of an
	 * empty list adds four zeros and returns 0.0; a negative index makes get or set throw.
	 */
	public double getValueAt(int i) {
		while (i >= values.size()) 
			values.add(0.);
		return values.get(i);
	}

	public double getLevel() {
		return level;
	}

    public double getDerivativeAt(int i) {
		while (i >= derivatives.size()) 
			derivatives.add(0.);
		return derivatives.get(i);
	}

    public void setValueAt(int i, double d) {
		while (i >= values.size()) values.add(0.);
		values.set(i, d);
	}

	public void setReversed(boolean r) { 
		reversed = r;
	}
	
    public void setTimeStep(double timeStep) { 
		this.timeStep = timeStep;
	}

    public void setLevel(double l) {
		level = l;
	}

    public void setDerivativeAt(int i, double d) {
		while (i >= derivatives.size()) derivatives.add(0.);
		derivatives.set(i, d);
	}

    @Override
    public double getResult() {
		return result;
	}

    public void setMode(Mode mode) {
		this.mode = mode; 
	}

    public void setTripped(boolean tripped) {
		this.tripped = tripped;
	}

    public void setEnabled2(boolean enabled) {
		this.enabled = enabled;
	}

    @Override
    public boolean isChanged() {
		return changed;
	}

    @Override
    public Object clone() {
		final var c = (StatefulElement)super.clone();
		// The copy gets fresh empty lists and a zero time step, so it shares no list with the
		// original and starts without stored values.
		c.values = new ArrayList<>();
		c.derivatives = new ArrayList<>();
		c.timeStep = 0; 
		return c;
	}
}
