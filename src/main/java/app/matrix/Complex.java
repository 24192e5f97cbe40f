/*
 * Complex arithmetic in rectangular form whose methods return new instances and leave their
 * operands unchanged. Division by a value with a non-zero imaginary part goes through polar form
 * using abs and arg.
 */
package app.matrix;

import app.util.PaintUtil;

public class Complex {
    public static final Complex ZERO = new Complex(0.0, 0.0);
    public static final Complex ONE = new Complex(1.0, 0.0);
    public double real;
    public double imaginary;

    public Complex(double real, double imaginary) {
        this.real = real;
        this.imaginary = imaginary;
    }

    public static Complex fromPolar(double radius, double angle) {
        // A cosine or sine of exactly zero gives a zero component directly, avoiding 0 × ∞ = NaN
        // when the radius is infinite.
        double cosine = Math.cos(angle) == 0.0 ? 0.0: Math.cos(angle) * radius;
        double sine = Math.sin(angle) == 0.0 ? 0.0: Math.sin(angle) * radius;

        return new Complex(cosine, sine);
    }
    public Complex add(Complex adder) {
        return new Complex(real + adder.real, imaginary + adder.imaginary);
    }

    public Complex divideByReal(double divisor) {
        return new Complex(real / divisor, imaginary / divisor);
    }

    /**
     * A real divisor divides both parts directly; otherwise moduli are divided and arguments
     * subtracted, e.g. (0,2) / (0,1) gives modulus 2 and angle π/2 − π/2 = 0, so the result is (2,
     * 0).
     */
    public Complex divide(Complex divisor) {
        if (divisor.imaginary == 0.0D) {
            return new Complex(real / divisor.real, imaginary / divisor.real);
        }

        return Complex.fromPolar(abs() / divisor.abs(), arg() - divisor.arg());
    }

    public double abs() {
        return Math.sqrt(real * real + imaginary * imaginary);
    }
    /**
     * Special-cases NaN, zero imaginary parts and infinite parts before falling back to atan2;
     * with imaginary exactly 0 of either sign, a negative real yields π.
     */
    public double arg() {
        if (Double.isNaN(imaginary) || Double.isNaN(real)) {
            return Double.NaN;
        }
        if (imaginary == 0.0 || (Double.isInfinite(real) && !Double.isInfinite(imaginary))) {
            return real >= 0.0 ? 0.0: (imaginary >= 0.0 ? Math.PI: -Math.PI);
        } else if (Double.isInfinite(imaginary) && !Double.isInfinite(real)) {
            return imaginary > 0 ? Math.PI / 2: -Math.PI / 2;
        } else {
            return Math.atan2(imaginary, real);
        }
    }

    public boolean isNaN() {
        return Double.isNaN(real) || Double.isNaN(imaginary);
    }

    public Complex multiply(Complex c) {
        return new Complex((real * c.real) - (imaginary * c.imaginary), (imaginary * c.real) + (real * c.imaginary));
    }

    public Complex reciprocal() {
        return new Complex(1.0D, 0.0D).divide(this);
    }

    public Complex subtract(Complex num) {
        return new Complex(real - num.real, imaginary - num.imaginary);
    }

    @Override
    public String toString() {
        return PaintUtil.newBuilder("(").append(real).append(", ").append(imaginary).append(")").toString();
    }
}
