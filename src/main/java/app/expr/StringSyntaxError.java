/*
 * String-expression node for text that failed to parse: display shows the original source
 * unchanged, evaluation always throws an EvalException with the stored message, and toString
 * combines message and source for debugging.
 */
package app.expr;

import app.circuit.editor.CircuitState;

import app.util.PaintUtil;

public class StringSyntaxError extends AbstractFunction {
    public String message;
    public String source;

    public StringSyntaxError(String message, String source) {
        this.message = message;
        this.source = source;
    }

    @Override
    public String display() {
        return source;
    }

    @Override
    public String evaluate(CircuitState state) throws EvalException {
        throw new EvalException(message);
    }

    @Override
    public String toString() {
        return PaintUtil.appendToString(PaintUtil.newBuilder("SyntaxError(").append(message).append(": "), source, ")");
    }
}
