/*
 * Checked exception for simulation failures; a null message throws AssertionError.
 */
package app.automaton;

public class SimulationError extends Exception {
    public SimulationError(String error) {
        super(error);
        if (error == null)
            throw new AssertionError();
    }
}
