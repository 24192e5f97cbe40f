/*
 * Pairs an Expression2 with a name; toString keeps Object's default form.
 */
package sim.state;

import app.expr.Expression2;

public class DeviceBase {
   public Expression2 element;
   public String name;

   public DeviceBase(Expression2 element, String name) {
      this.element = element;
      this.name = name;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
