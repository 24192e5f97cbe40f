package app.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * Call of a built-in function of three arguments: IF(test, then, else), LIMIT(x, low, high) and
 * TERNARY_FCN(test, then, else). Evaluation, folding and export are those of {@link FunctionCall}
 * under the function's name.
 */
public class TernaryFunction extends FunctionCall {

    public enum Type {
        IF, LIMIT, TERNARY_FCN
    }

    public static final Map<String, Type> functionsByName = new HashMap<>();

    static {
        for (Type type : Type.values()) {
            functionsByName.put(type.name(), type);
        }
    }

    public final Type type;

    public TernaryFunction(Type type, Expression first, Expression second, Expression third) {
        super(type.name(), first, second, third);
        this.type = type;
    }
}
