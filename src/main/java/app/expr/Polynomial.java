/*
 * Holds a polynomial as a coefficient list with the constant term at index 0. Sum, product and
 * negation build new polynomials without changing the operands' lists. NumberLiteral uses it to
 * express its value over 1 as a rational function.
 */
package app.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

// Represents a polynomial by its coefficients
public class Polynomial {
	public List<Double> coefficients;
	
	public Polynomial add(Polynomial other) {
		// Start from the longer coefficient list and add the shorter one to it
		int leftExponent = this.coefficients.size() - 1;
		int rightExponent = other.coefficients.size() - 1;
		
		List<Double> destinationCoefficients;
		List<Double> sourceCoefficients;
		// The copy is the longer list, so every index of the shorter one exists in it, e.g. (1, 2,
		// 3) + (4, 5) gives (5, 7, 3).
		if (leftExponent >= rightExponent) {
			destinationCoefficients = new ArrayList<Double>(this.coefficients);
			sourceCoefficients = other.coefficients;
		} else {
			destinationCoefficients = new ArrayList<Double>(other.coefficients);
			sourceCoefficients = this.coefficients;
		}
		for (int i=0; i<sourceCoefficients.size(); i++) {
			destinationCoefficients.set(i, destinationCoefficients.get(i) + sourceCoefficients.get(i));
		}
		return new Polynomial(destinationCoefficients);
	}
	
	public Polynomial multiply(Polynomial other) {
		// Create a list of 0.0 with room for every coefficient of the product
		// The lowest coefficient is at index 0
		List<Double> destinationCoefficients = new ArrayList<Double>();
		// Degrees n-1 and m-1 need n+m-1 slots, e.g. (1, 1) * (1, 1) gives (1, 2, 1).
		for (int i=0; i<this.coefficients.size() + other.coefficients.size() - 1; i++)
			destinationCoefficients.add(0.0);
		for (int i=0; i<this.coefficients.size(); i++)
			for (int j=0; j<other.coefficients.size(); j++) {
				// The term x^i times x^j lands at index i+j.
				destinationCoefficients.set(i + j, destinationCoefficients.get(i + j) + this.coefficients.get(i) * other.coefficients.get(j));
			}
		return new Polynomial(destinationCoefficients);
	}

	public Polynomial(List<Double> coefficients) {
		// The list is stored as given, not copied.
		this.coefficients = coefficients;
	}
	
	public Polynomial(Double... coefficients) {
		// Arrays.asList gives a fixed-size list backed by the array; add, multiply and negate
		// build fresh ArrayLists, so they never resize it.
		this.coefficients = Arrays.asList(coefficients);
	}
	
	public Polynomial negate() {
		List<Double> result = new ArrayList<Double>();
		for (Double d : coefficients)
			result.add(-d);
		return new Polynomial(result);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Polynomial that = (Polynomial) obj;
		// Lists compare element by element, so (1.0, 0.0) and (1.0) are not equal even though they
		// describe the same polynomial.
		return coefficients.equals(that.coefficients);
	}

	@Override
	public int hashCode() {
		return Objects.hash(coefficients);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("(");
		for (int i=0; i<coefficients.size(); i++) {
			if (i != 0)
				builder.append(", ");
			builder.append(coefficients.get(i));
		}
		builder.append(")");
		return builder.toString();
	}
}
