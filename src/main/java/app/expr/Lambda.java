/*
 * Pairs an expression body with parameter names; toString renders "(a, b) {body}" using the body's
 * toString.
 */
package app.expr;

public class Lambda {
	public Expression body;
	public String[] parameters;
	
	public Lambda(Expression body, String... parameters) {
		this.body = body;
		this.parameters = parameters;
	}
	
	@Override
	public String toString() {
		String s = "(";
		for (int i=0; i<parameters.length; i++) {
			s = s + parameters[i];
			if (i != parameters.length - 1)
				s = s + ", ";
		}
		s = s + ") {" + body.toString() + "}";
		return s;
	}
}
