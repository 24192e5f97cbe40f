package app.expr;

/**
 * Thrown when there is an error during expression evaluation
 */
public class EvalException extends Exception {
    /**
     * The message is reported as the evaluation error, for example for an undefined variable.
     */
    public EvalException(String message) {
        super(message);
    }
}
