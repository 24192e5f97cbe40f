/*
 * Base element that resolves a display colour from the activity. Parts that are not Measurable and
 * sit on scope channel 0 get a fixed contrast colour from the colour scheme, and all others use
 * the scope element's trace colour.
 */
package app.circuit.parts;

import app.automaton.Element2;

import app.circuit.view.CircuitView;

import circuit.element.Part;
import circuit.element.ScopeElement;

import com.taldavan.circuitsafari.FullscreenActivity;

abstract public class ColoredComponent extends CircuitElement implements ActivityIntResolver {

  public ColoredComponent(Element2 model) {
    super(model);
  }

  public ColoredComponent(Part element) {
    super(element);
  }

  @Override
  public int resolve(FullscreenActivity context) {
    // A missing view or scheme falls back to NIGHT. Scheme ordinal 0 yields opaque white, ordinal
    // 1 yields opaque black, and any other ordinal throws AssertionError.
    if (!(this instanceof Measurable) && ((ScopeElement) elementData).channelNumber == 0) {
      CircuitView view = context.circuitView;
      int ordinal = (view != null && view.getColorScheme() != null
          ? context.circuitView.getColorScheme() : CircuitView.ColorScheme.NIGHT).ordinal();
      if (ordinal != 0) {
        if (ordinal != 1) {
          throw new AssertionError();
        }
        return 0xFF000000;
      }
      return 0xFFFFFFFF;
    }
    return ((ScopeElement) elementData).getTraceColor(context);
  }
}
