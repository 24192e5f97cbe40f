/*
 * Divides one polynomial by another by long division over coefficient lists whose last element is
 * the leading coefficient. The constructor only stores the operands; quotient and remainder stay
 * null until divide is called.
 */
package app.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the result of dividing two polynomials
 */
public class PolyDivision {
    public Polynomial dividend;
    public Polynomial divisor;
    public Polynomial quotient;
    public Polynomial remainder;

    public boolean isConstant() {
        return dividend.coefficients.size() == 1 &&
                divisor.coefficients.size() == 1;
    }

    /**
     * Example: dividend [2,3,1] (x²+3x+2) over divisor [1,1] (x+1) peels off factors 1 then 2 and
     * leaves remainder [0]. The factors are gathered highest power first, so they are reversed
     * into [2,1], which is x+2.
     */
    public final void divide() {
        List<Double> remainder = new ArrayList<>(dividend.coefficients);

        List<Double> divisor = this.divisor.coefficients;
        List<Double> quotient = new ArrayList<>();

        while (remainder.size() >= divisor.size()) {
            double leadingRemainder = remainder.remove(remainder.size() - 1);

            double leadingDivisor = divisor.get(divisor.size() - 1);
            double factor = leadingRemainder / leadingDivisor;
            quotient.add(factor);

            for (int i = 0; i < divisor.size() - 1; i++) {
                int remainderPos = remainder.size() - divisor.size() + 1 + i;
                remainder.set(remainderPos, remainder.get(remainderPos) - divisor.get(i) * factor);
            }
        }

        Collections.reverse(quotient);

        this.quotient = new Polynomial(quotient);
        this.remainder = new Polynomial(remainder);
    }

    public PolyDivision(Polynomial dividend, Polynomial divisor) {
        this.dividend = dividend;
        this.divisor = divisor;
    }
}
