/*
 * Meter base that treats every pin pair as connected with zero transfer gain, and keeps a public
 * level read through getLevel.
 */
package app.automaton;

import app.circuit.element.BaseMeter;
import app.circuit.element.MeterElement;

public abstract class ValueElementBase extends BaseMeter implements MeterElement {

  public double level;

  @Override public boolean isConnected(int from, int to) {
    return true;
  }

  @Override public double getTransferGain(int from, int to) {
    return 0;
  }

  public double getLevel() {
    return level;
  }
}
