/*
 * A leaf holding a fixed complex value and the label it is printed with. It takes part in real
 * arithmetic only when its imaginary part is exactly zero. It has no variables and a derivative of
 * 0, and every rewriting operation returns the same object.
 */
package app.expr;

import app.tasks.TextUtil;
import app.automaton.CircuitElement;
import app.circuit.editor.CircuitState;
import app.matrix.Complex;

import app.util.PaintUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComplexConstant extends AbstractExpression {

    public String label;
    public Complex value;

    /**
     * The label is the value's own string form.
     */
    public ComplexConstant(Complex x) {
        label = x.toString();
        this.value = x;
    }

    /**
     * The label is kept separately and may differ from the value; getText prints the label.
     */
    public ComplexConstant(String label, Complex x) {
        this.label = label;
        value = x;
    }

    @Override
    public String getText() {
        return label;
    }

    @Override
    public double evaluate(CircuitState state) throws EvalException {
        // 3+0i evaluates to 3, while 3+2i throws.
        if (value.imaginary == 0) {
            return value.real;
        } else {
            throw new EvalException("Attempt to use a complex value in a real expression");
        }
    }

    @Override
    public Expression substitute(Map<String, String> variables) {
        return this;
    }

    /**
     * A constant contributes no variables.
     */
    @Override
    public void collectVariables(Set<Expression> collector) {
        // ignore
    }

    @Override
    public Expression bind(CircuitState state) {
        return this;
    }

    /**
     * Compares values only; two constants with different labels but the same value are equal.
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && ComplexConstant.class == obj.getClass()) {
            ComplexConstant other = (ComplexConstant) obj;
            return Double.compare(other.value.real, value.real) == 0 && Double.compare(other.value.imaginary, value.imaginary) == 0;
        } else {
            return false;
        }
    }

    @Override
    public Expression simplify(CircuitState state) {
        return this;
    }

    @Override
    public Expression expand(CircuitState state) {
        return this;
    }

    @Override
    public Expression differentiate(Expression vx, CircuitState state) {
        return new NumberLiteral(0);
    }

    @Override
    public int hashCode() {
        // Mixes the bit patterns of both parts; it uses the same bits that Double.compare checks
        // in equals, so equal constants hash alike.
        long temp;
        temp = Double.doubleToLongBits(value.real);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(value.imaginary);
        result = (int) (result ^ temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public Expression reduce() {
        return this;
    }

    @Override
    public PolyDivision toRationalFunction(CircuitState state, VariableExpression vx) {
        throw new AssertionError();
    }

    @Override
    public Expression applyFunctions(CircuitState state, List<CircuitElement> list) {
        return this;
    }

    @Override
    public Expression substituteVariable(VariableExpression vx, Expression ex) {
        return this;
    }

    @Override
    public Complex toComplex(CircuitState state) {
        return value;
    }

    @Override
    public Expression duplicate(CircuitState state) {
        return this;
    }

    @Override
    public String toString() {
        // Prints the formatted real and imaginary parts instead of the label that getText returns.
        return PaintUtil.newBuilder("Complex(").append(TextUtil.formatSi(value.real, 4, "")).append(
                TextUtil.formatSi(value.imaginary, 4, "")).append(")").toString();
    }
}
