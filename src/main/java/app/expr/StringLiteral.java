/*
 * Constant string expression: evaluating yields the stored value as is, while display and toString
 * both wrap it in double quotes, so a value ab is shown as "ab".
 */
package app.expr;

import app.circuit.editor.CircuitState;

import app.util.PaintUtil;

public class StringLiteral extends AbstractFunction {
    public String value;
    public StringLiteral(String value) {
        this.value = value;
    }

    @Override
    public String display() {
        return PaintUtil.appendToString(PaintUtil.newBuilder("\""), value, "\"");
    }

    @Override
    public String evaluate(CircuitState state) {
        return value;
    }

    @Override
    public String toString() {
        return PaintUtil.appendToString(PaintUtil.newBuilder("\""), value, "\"");
    }
}
