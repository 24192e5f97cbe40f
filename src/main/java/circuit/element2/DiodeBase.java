/*
 * Holds two diode flags with staging: nextA and nextB hold pending values, refreshChanged sets
 * changed when either differs from its committed flag, and commit copies them into stateA and
 * stateB. saveState and restoreState copy the committed flags to and from savedA and savedB.
 */
package circuit.element2;

import app.automaton.CircuitElement;

public abstract class DiodeBase extends StatefulElement implements CircuitElement {

	public boolean stateA;
	public boolean stateB;
	public boolean nextA;
	public boolean nextB;
	public boolean savedA;
	public boolean savedB;

	public double gainA;
	public double gainB;
	public double limitA;
	public double limitB;
	public double offsetA;
	public double offsetB;

	@Override
	public int getNodeA() { 
		return 1;
	}
	@Override
	public int getNodeB() { 
		return 2;
	}

	@Override
	public void commit() {
		stateA = nextA;
		stateB = nextB;
	}

	@Override
	public String getType() {
		return "D";
	}

	@Override
	public Object clone() {
		return (DiodeBase)super.clone();
	}

	@Override
	public void setRange(double maxVoltage, double gain) {
		// Only the committed flags are cleared; pending and saved flags keep their values.
		stateA = false;
		stateB = false;
	}

	public boolean isStateA() { 
		return stateA;
	}
	public boolean isStateB() { 
		return stateB;
	}

	public void restoreState() { 
		stateA = savedA;
		stateB = savedB;
	}

	public void saveState() { 
		savedA = stateA;
		savedB = stateB;
	}

	@Override
    public void refreshChanged() {
        // Both states are compared, so a pending change to either sets changed.
        changed = stateA != nextA || stateB != nextB;
    }
}
