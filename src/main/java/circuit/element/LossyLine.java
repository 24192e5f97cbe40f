/*
 * Transmission-line part with two modes chosen by the IsLossy flag. When the flag is on, the part
 * exposes an LTRA-type model card (TransmissionLineParams) and that card's parameters. When it is
 * off, the part exposes only delay and characteristic impedance as plain values. initialize
 * creates the model card and turns the flag on, then assigns defaults through a temporary
 * registry. createProperties rebuilds the editable list on every call according to the current
 * flag.
 */
package circuit.element;

import app.tasks.TextUtil;
import sim.state.CircuitState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LossyLine extends ModelElement {
  public static ComponentProperty characteristicImpedance;
  public static ComponentProperty delay;
  /**
   * This one property is shared by every LossyLine and reaches the instance's lossyValue through a
   * cast.
   */
  public static BooleanProperty isLossy = new BooleanProperty("IsLossy", false, "false", "true", "is lossy") {
    public BooleanValue getFlag(final Part c) {
      return ((LossyLine) c).lossyValue;
    }

    public void setFlag(final Part c, final BooleanValue value) {
      ((LossyLine) c).lossyValue = value;
    }
  };

  static {
    // Default impedance is 50 Ω and default delay is 1e-9 s.
    characteristicImpedance = new ComponentProperty("CharacteristicImpedance", "\u03a9", 50.0) {
      public Quantity getValue(final Part c) {
        return ((LossyLine) c).characteristicImpedanceValue;
      }

      public void setValue(final Part c, final Quantity value) {
        ((LossyLine) c).characteristicImpedanceValue = value;
      }
    };
    delay = new ComponentProperty("Delay", "s", 1e-9) {
      public Quantity getValue(final Part c) {
        return ((LossyLine) c).delayValue;
      }

      public void setValue(final Part c, final Quantity value) {
        ((LossyLine) c).delayValue = value;
      }
    };
  }

  public BooleanValue lossyValue;
  public Quantity characteristicImpedanceValue;
  public Quantity delayValue;

  public ModelCard model;

  /**
   * In the non-lossy mode this returns null, so callers see no model card.
   */
  public ModelCard getModel() {
    return lossyValue.enabled ? model : null;
  }
  public SpiceSimulation.ModelKind getModelKind() {
    TextUtil.check(lossyValue.enabled);
    return SpiceSimulation.ModelKind.LOSSY_TRANSMISSION_LINE;
  }
  public String getModelTypeName() {
    TextUtil.check(lossyValue.enabled);
    return "LTRA";
  }
  public Map<String, Map<String, Quantity>> getModelTable(final CircuitState sv) {
    TextUtil.check(lossyValue.enabled);
    return sv.fourierResults;
  }
  /**
   * In lossy mode the list holds the model name alone. Otherwise it holds the delay and impedance
   * display texts joined by one space, e.g. "1ns" and "50" give "1ns 50".
   */
  public List<String> getValueChoices() {
    if (lossyValue.enabled) {
      final List<String> l = new ArrayList<>();
      l.add(getModelName());
      return l;
    }
    final List<String> l = new ArrayList<>();
    l.add(delayValue.displayText + " " + characteristicImpedanceValue.displayText);
    return l;
  }
  public boolean isValid() {
    return lossyValue.enabled;
  }
  /**
   * Attaching a model card while the flag is off throws AssertionError.
   */
  public void setModel(final ModelCard params) {
    if (!lossyValue.enabled)
      throw new AssertionError();
    model = params;
  }
  public void initialize() {
    // A fresh TransmissionLineParams replaces any earlier model card before the defaults are
    // assigned.
    model = new TransmissionLineParams();
    isLossy.apply(this, isLossy.trueValue);
    // The anonymous registry gathers the inherited descriptors, the model parameters and the flag.
    // Each of these then receives its own default value in registration order, and the flag comes
    // last.
    for (final ElementProperty p: new PropertyRegistry() {
      {
        LossyLine.this.addDescriptors(this);
        TransmissionLineParams.registerParams(this);
        register(isLossy);
      }
    })
      p.assign(this, p.defaultValue);
  }

  public static ComponentProperty getCharacteristicImpedanceProperty() {
    return characteristicImpedance;
  }

  public static ComponentProperty getDelay() {
    return delay;
  }

  /**
   * The registry is built anew on each call rather than cached, because what it holds depends on
   * the current flag.
   */
  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {
      {
        Part.addStandardProperties(this);
        if (lossyValue != null)
          register(isLossy);
        if (lossyValue.enabled) {
          LossyLine.this.addDescriptors(this);
          TransmissionLineParams.registerParams(this);
        }
        if (!lossyValue.enabled) {
          // In the non-lossy mode, the value, delay and impedance are registered as direct
          // properties instead of model parameters.
          register(ModelElement.valueProperty2);
          register(getDelay());
          register(getCharacteristicImpedanceProperty());
        }
      }
    };
  }
}
