/*
 * Reference to a named string variable that is resolved at evaluation time by searching the
 * circuit state and then each enclosing parent state.
 */
package app.expr;

import app.circuit.editor.CircuitState;
import circuit.element.StringAttributeValue;

import app.util.PaintUtil;

import java.util.Locale;

public class VariableRef extends AbstractFunction {
    public String value;
    public String name;
    @Override
    public String evaluate(CircuitState state) throws EvalException {
        StringAttributeValue value = null;
        CircuitState parentState = state;
        // The nearest state that defines the name wins, so a local variable shadows one of the
        // same name further up the chain.
        while (value == null && parentState != null) {
            value = parentState.nodeVariables.get(name);
            parentState = parentState.parentState;
        }

        if (value == null) {
            throw new EvalException(PaintUtil.appendToString(new StringBuilder().append(state.fileName).append(": "), name, " is undefined"));
        }
        this.value = value.displayText;
        return this.value;
    }

    public VariableRef(String name) {
        // Upper-casing with a fixed locale keeps the name independent of the platform's default
        // locale.
        this.name = name.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public String display() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
