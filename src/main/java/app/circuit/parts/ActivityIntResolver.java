/*
 * Declares a callback that derives an int from a given FullscreenActivity.
 */
package app.circuit.parts;

import com.taldavan.circuitsafari.FullscreenActivity;

public interface ActivityIntResolver {
  public int resolve(FullscreenActivity activity);
}
