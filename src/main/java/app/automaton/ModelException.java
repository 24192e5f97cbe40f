/*
 * Checked exception that carries only the message handed to Exception.
 */
package app.automaton;

public class ModelException extends Exception {
    public ModelException(String message) {
        super(message);
    }
}
