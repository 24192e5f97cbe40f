/*
 * Holds an expression and its text; CircuitState.readResultMap reads the text through getText;
 * toString keeps Object's default form.
 */
package sim.state;

import app.expr.Expression;

public class ParsedValue {
  public Expression expression;
  public String text;

   public ParsedValue(Expression expression, String text) {
      this.expression = expression;
      this.text = text;
   }

   public String getText() {
      return this.text;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
