/*
 * Contract for elements whose pending state is applied by commit; refreshChanged updates the flag
 * that isChanged returns.
 */
package circuit.element2;

import app.automaton.CircuitElement;
import app.expr.EvalException;

/**
 * 
 * Элемент с состоянием, которое фиксируется вызовом commit().
 * 
 */
public interface Stateful extends CircuitElement {

	public double getResult();
	public double getVoltage();
    public void commit();
    public void refreshChanged() throws EvalException;
    public boolean isChanged();
}
