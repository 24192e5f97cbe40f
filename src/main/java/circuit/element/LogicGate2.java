/*
 * Gives a power/ground-connected part three on/off settings: inverted, active-low enable and
 * Schmitt trigger. Each setting is a BooleanValue field that is reached through a BooleanProperty,
 * whose getFlag and setFlag cast the Part to LogicGate2. All instances share one static registry
 * built when the class loads. It registers the standard properties and the power/ground nets
 * first, then the three flags.
 */
package circuit.element;

public class LogicGate2 extends PowerGroundComponent {
  /**
   * These are assigned inside the registry's initializer, so they are set as soon as the class has
   * loaded. Other code can use them to read or change the flags on any LogicGate2.
   */
  public static BooleanProperty invertedProperty, activeLowEnableProperty, schmittTriggerProperty;
  public static PropertyRegistry descriptors = new PropertyRegistry() {
    {
      Part.addStandardProperties(this);
      addPowerGroundNets(this);
      register(invertedProperty = new BooleanProperty("IsInverted", false, "false", "true", "is inverted") {
        public BooleanValue getFlag(final Part c) {
          return ((LogicGate2) c).inverted;
        }

        public void setFlag(final Part c, final BooleanValue value) {
          ((LogicGate2) c).inverted = value;
        }
      });
      // Unlike the other two flags, this one defaults to true, so active-low enable is on unless
      // it is set otherwise.
      register(activeLowEnableProperty = new BooleanProperty("IsActiveLowEnable", true, "false", "true", "is active low enable") {
        public BooleanValue getFlag(final Part c) {
          return ((LogicGate2) c).activeLowEnable;
        }

        public void setFlag(final Part c, final BooleanValue value) {
          ((LogicGate2) c).activeLowEnable = value;
        }
      });
      register(schmittTriggerProperty = new BooleanProperty("IsSchmittTrigger", false, "false", "true", "is schmitt trigger") {
        public BooleanValue getFlag(final Part c) {
          return ((LogicGate2) c).schmittTrigger;
        }

        public void setFlag(final Part c, final BooleanValue value) {
          ((LogicGate2) c).schmittTrigger = value;
        }
      });
    }
  };

  /**
   * Each field holds both the parsed flag and its text. The fields start out null until a value is
   * applied through the properties above.
   */
  public BooleanValue inverted, activeLowEnable, schmittTrigger;

  public PropertyRegistry createProperties() {
    return descriptors;
  }
}
