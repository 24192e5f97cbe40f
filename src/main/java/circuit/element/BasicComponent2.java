/*
 * Builds a fresh property registry on each call, filled by this component's own defineProperties.
 */
package circuit.element;

public class BasicComponent2 extends FivePinElement {
  @Override
  public PropertyRegistry createProperties() {
    return new PropertyRegistry(){ {
      BasicComponent2.this.defineProperties(this);
    }};
  }
}
