/*
 * Base for parts that can feed an oscilloscope trace. Each part carries a channel choice, a
 * logarithmic flag, and range, offset and position settings. The channel chooser lists "off" plus
 * every channel slot not bound in the current simulation run. Setting a channel parses its leading
 * number and keeps it only if that slot is free or unchanged. addDescriptors creates the range,
 * offset and position properties for each instance, with the offset and position limits computed
 * from the range and the scope view's Y grid gain.
 */
package circuit.element;

import app.circuit.editor.CircuitState;
import app.expr.EvalException;
import app.circuit.view.CircuitView;
import app.circuit.view.SimulationRun;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ScopeElement extends Part {
  public static ChoiceParam scopeChannel = new ChoiceParam("ScopeChannel", "off", "oscilloscope channel number") {
    public List<String> getOptions(final Part c) {
      final ScopeElement scopeElm = (ScopeElement) c;
      final ArrayList<String> ch = new ArrayList<>();
      ch.add("off");
      // The bindings are cloned, so clearing the element's own slot below does not change the
      // run's bindings.
      final SimulationRun.NodeBinding[] tb = SimulatorService.instance.currentRun.bindings.clone();
      // Records the channel in use when the list is built. setValueObject compares against it, so
      // the element's current channel can be chosen again even though its slot is bound.
      scopeElm.lastChannelNumber = scopeElm.channelNumber;
      // the element's own channel stays selectable
      if (scopeElm.channelNumber > 0)
        tb[scopeElm.channelNumber - 1] = null;
      for (int i = 0; i != tb.length; i++) {
        if (tb[i] == null)
          ch.add(i == 0 ? "1 x" : i == 1 ? "2 y" : Integer.toString(i + 1));
      }
      // When every slot is taken, only "off" is left. A message is shown, but the list is still
      // returned.
      if (ch.size() == 1)
        SimulatorService.showMessage("No available oscilloscope channels");
      return ch;
    }

    public StringAttributeValue getValueObject(final Part c) {
      return ((ScopeElement) c).channel;
    }

    public void setValueObject(final Part c, final StringAttributeValue value) {
      final ScopeElement scopeElm = (ScopeElement) c;
      // The entered text is stored in every case, even when the channel number is then reset to 0.
      scopeElm.channel = value;
      if (!value.displayText.toLowerCase(Locale.ENGLISH).equals("off")) {
        // The first space-separated word is read as the number, so "2 y" gives 2. A word that is
        // not a number falls through to channel 0.
        final String[] ch = value.displayText.split(" ");
        if (ch.length > 0) try {
          final int channelNumber = Integer.parseInt(ch[0]);
          // A changed channel is rejected and reset to 0 when it lies outside 1..10 or its slot is
          // already bound in the current run. The unchanged channel is kept without those checks.
          if (scopeElm.lastChannelNumber != channelNumber)
            if (channelNumber <= 0 || channelNumber >= 11 || SimulatorService.instance != null &&
                SimulatorService.instance.currentRun != null && SimulatorService.instance.currentRun.bindings != null &&
                SimulatorService.instance.currentRun.bindings[channelNumber - 1] != null) {
              scopeElm.channelNumber = 0;
              return;
            }
          scopeElm.channelNumber = channelNumber;
          return;
        } catch (final NumberFormatException e) {
        }
      }
      scopeElm.channelNumber = 0;
    }

  };

  public static BooleanProperty isLogarithmic = new BooleanProperty("IsScopeLogarithmic", false, "false", "true", "oscilloscope channel is logarithmic") {
    public BooleanValue getFlag(final Part c) {
      return ((ScopeElement) c).logarithmicValue;
    }

    public void setFlag(final Part c, final BooleanValue value) {
      ((ScopeElement) c).logarithmicValue = value;
    }
  };

  public StringAttributeValue channel;
  /**
   * channelNumber is 1-based, with 0 meaning no channel. lastChannelNumber is the value it had
   * when the options were last listed.
   */
  public int channelNumber, lastChannelNumber;
  public ComponentProperty rangeParam, offsetParam, positionParam;
  public double getDefaultRange() {
    return 1;
  }
  public boolean isEnabled() {
    return false;
  }
  public Quantity offsetValue;
  public Quantity positionValue;
  public Quantity rangeValue;
  
  public String getUnit() {
    return "A";
  }
  /**
   * Only parts whose output is a measurement rather than a trace, such as a .meas directive,
   * return true.
   */
  public boolean isMeasurement() {
    return false;
  }
  public Quantity getOffsetValue() {
    return offsetValue;
  }

  public Quantity getRangeValue() {
    return rangeValue;
  }
  public boolean descriptorsAdded;
  public BooleanValue logarithmicValue;

  public ScopeElement() {
  }

  public ScopeElement(final boolean hasCap) {
    super(hasCap);
  }

  public int getTraceColor(final FullscreenActivity activity) {
    // With no channel, the color follows the color scheme, which falls back to NIGHT when there is
    // no view or scheme. Ordinal 0 gives the primary color, 1 the secondary, and any other ordinal
    // throws.
    if (channelNumber == 0) {
      final CircuitView.ColorScheme colorScheme = activity.circuitView == null
          || activity.circuitView.getColorScheme() == null ? CircuitView.ColorScheme.NIGHT :
          activity.circuitView.getColorScheme();
      switch (colorScheme.ordinal()) {
      case 0:
        return activity.primaryTraceColor;
      case 1:
        return activity.secondaryTraceColor;
      default:
        throw new AssertionError();
      }
    }
    // Otherwise the view's color array is indexed by channelNumber - 1, so channel 3 uses
    // colors[2].
    return activity.scopeView.getColors()[channelNumber - 1];
  }

  public void addDescriptors(final PropertyRegistry properties) {
    // After the first call nothing more is registered, unless the part is a Switchable whose
    // isEnabled returns true. In this class isEnabled always returns false.
    if (descriptorsAdded && !(this instanceof Switchable && isEnabled()))
      return;
    properties.register(scopeChannel);
    properties.register(isLogarithmic);
    // The range default comes from getDefaultRange, which is 1 here, expressed in getUnit's unit.
    rangeParam = new ComponentProperty("ScopeRange", getUnit(), getDefaultRange()) {
      public Quantity getValue(final Part c) {
        return ((ScopeElement) c).rangeValue;
      }

      public void setValue(final Part c, final Quantity value) {
        ((ScopeElement) c).rangeValue = value;
      }

    };
    offsetParam = new ComponentProperty("ScopeOffset", getUnit(), 0.0) {

      // The offset limits are plus or minus half the evaluated range times the Y grid gain, e.g.
      // range 2 and gain 10 give -10..10. When there is no converged state, or evaluation fails,
      // both limits are 0.
      public double getMaximum() {
        final CircuitState converged = ScopeElement.this.circuit.getValueType();
        if (converged == null)
          return 0;
        try {
          return (float) ScopeElement.this.rangeValue.parsedValue.evaluate(converged) *
            FullscreenActivity.instance.scopeView.getYGridGain() / 2;
        } catch (final EvalException e) {
          return 0;
        }
      }

      public double getMinimum() {
        final CircuitState converged = ScopeElement.this.circuit.getValueType();
        if (converged == null)
          return 0;
        try {
          return -(float) ScopeElement.this.rangeValue.parsedValue.evaluate(converged) *
            FullscreenActivity.instance.scopeView.getYGridGain() / 2;
        } catch (final EvalException e) {
          return 0;
        }
      }

      public Quantity getValue(final Part c) {
        return ((ScopeElement) c).offsetValue;
      }

      public void setValue(final Part c, final Quantity value) {
        ((ScopeElement) c).offsetValue = value;
      }

    };
    offsetParam.limited = true;
    offsetParam.editable = false;
    positionParam = new ComponentProperty("ScopePosition", "", 0.0) {

      // The position limits are plus or minus half the Y grid gain, independent of the range, and
      // 0 when there is no converged state.
      public double getMaximum() {
        if (ScopeElement.this.circuit.getValueType() == null)
          return 0;
        return FullscreenActivity.instance.scopeView.getYGridGain() / 2;
      }

      public double getMinimum() {
        if (ScopeElement.this.circuit.getValueType() == null)
          return 0;
        return -FullscreenActivity.instance.scopeView.getYGridGain() / 2;
      }

      public Quantity getValue(final Part c) {
        return ((ScopeElement) c).positionValue;
      }

      public void setValue(final Part c, final Quantity value) {
        ((ScopeElement) c).positionValue = value;
      }

    };
    positionParam.limited = true;
    positionParam.editable = false;
    properties.register(rangeParam);
    properties.register(offsetParam);
    properties.register(positionParam);
    // The flag is set only after all three properties are registered.
    descriptorsAdded = true;
  }
}
