/*
 * Checked exception for solver failures; a null message throws AssertionError.
 */
package app.automaton;

public class SolverException extends Exception {
    public SolverException(String error) {
        super(error);
        if (error == null)
            throw new AssertionError();
    }
}
