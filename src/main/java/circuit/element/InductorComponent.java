/*
 * Part modelling an inductor or coupled pair: primary inductance, two turn counts, a coupling
 * coefficient and two winding resistances. Each is held in a Quantity field and reached through a
 * static ComponentProperty descriptor. One static registry lists the standard properties and then
 * these six, and createProperties returns that same instance to every inductor. Fluent setters
 * wrap a number in the descriptor's unit and write it through the descriptor, so calls chain, e.g.
 * inductor.setPrimaryInductance(2e-3).setCouplingCoefficient(0.9). The primary inductance is the
 * part's value property.
 */
package circuit.element;

public class InductorComponent
        extends Part {

  ////// properties ////////////////////////////////////////

  public static ComponentProperty primaryInductance =
      new ComponentProperty("PrimaryInductance", "H", 1.0e-3) {

        @Override
        public Quantity getValue(Part part) {
          return ((InductorComponent) part).primaryInductanceValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((InductorComponent) part).primaryInductanceValue = value;
        }
      };

  /**
   * Turn counts use the String constructor, so their default text is exactly "1" rather than
   * Double.toString's "1.0".
   */
  public static ComponentProperty primaryTurns =
      new ComponentProperty("PrimaryTurns", "turns", "1") {

        @Override
        public Quantity getValue(Part part) {
          return ((InductorComponent) part).primaryTurnsValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((InductorComponent) part).primaryTurnsValue = value;
        }
      };

  public static ComponentProperty secondaryTurns =
      new ComponentProperty("SecondaryTurns", "turns", "1") {

        @Override
        public Quantity getValue(Part part) {
          return ((InductorComponent) part).secondaryTurnsValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((InductorComponent) part).secondaryTurnsValue = value;
        }
      };

  /**
   * The default 0.999 keeps the coupling just below the 0.999999 ceiling set below.
   */
  public static ComponentProperty couplingCoefficient =
      new ComponentProperty("CouplingCoefficient", "", 0.999) {

        @Override
        public Quantity getValue(Part part) {
          return ((InductorComponent) part).couplingValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((InductorComponent) part).couplingValue = value;
        }
      };

  static {
    // This block must stay after the couplingCoefficient declaration, because static initializers
    // run in textual order and the field would still be null before it. The range 0 to 0.999999
    // keeps k strictly below 1.
    couplingCoefficient.minimum = 0.0;
    couplingCoefficient.maximum = 0.999999;
    couplingCoefficient.limited = true;
  }

  /**
   * The resistance defaults of 1.0e-3 ohm become the default text "0.001".
   */
  public static ComponentProperty primaryResistance =
      new ComponentProperty("PrimaryResistance", "Ω", 1.0e-3) {

        @Override
        public Quantity getValue(Part part) {
          return ((InductorComponent) part).primaryResistanceValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((InductorComponent) part).primaryResistanceValue = value;
        }
      };

  public static ComponentProperty secondaryResistance =
      new ComponentProperty("SecondaryResistance", "Ω", 1.0e-3) {

        @Override
        public Quantity getValue(Part part) {
          return ((InductorComponent) part).secondaryResistanceValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
          ((InductorComponent) part).secondaryResistanceValue = value;
        }
      };

  /**
   * Static fields initialize in textual order, so this registry must be declared after all six
   * descriptors, or it would register nulls.
   */
  public static PropertyRegistry propertyGroup =
      new PropertyRegistry() {

        {
          addStandardProperties(this);

          register(primaryInductance);
          register(primaryTurns);
          register(secondaryTurns);
          register(couplingCoefficient);
          register(primaryResistance);
          register(secondaryResistance);
        }
      };

  ////// fields ////////////////////////////////////////////

  public Quantity primaryInductanceValue;
  public Quantity primaryTurnsValue;
  public Quantity secondaryTurnsValue;
  public Quantity couplingValue;
  public Quantity primaryResistanceValue;
  public Quantity secondaryResistanceValue;

  ////// methods ////////////////////////////////////////////

  public InductorComponent setCouplingCoefficient(double k) {
    // The setters call setValue directly and skip apply, so no text is parsed; the quantity comes
    // from the number and the descriptor's unit.
    couplingCoefficient.setValue(this, new Quantity(k, couplingCoefficient.unit));
    return this;
  }

  public InductorComponent setPrimaryInductance(double inductance) {
    // Writes only the primary inductance field of this part; the shared descriptor holds no
    // per-part state.
    primaryInductance.setValue(this, new Quantity(inductance, primaryInductance.unit));

    //noinspection UnnecessaryThis
    return this;
  }

  public InductorComponent setPrimaryResistance(double resistance) {
    primaryResistance.setValue(this, new Quantity(resistance, primaryResistance.unit));
    return this;
  }

  public InductorComponent setPrimaryTurns(double turns) {
    // A fractional count such as 2.5 is stored as given, because no rounding or range check
    // happens on this path.
    primaryTurns.setValue(this, new Quantity(turns, primaryTurns.unit));
    return this;
  }

  public InductorComponent setSecondaryResistance(double resistance) {
    secondaryResistance.setValue(this, new Quantity(resistance, secondaryResistance.unit));
    return this;
  }

  public InductorComponent setSecondaryTurns(double turns) {
    // Each setter returns this, which lets calls chain.
    secondaryTurns.setValue(this, new Quantity(turns, secondaryTurns.unit));
    return this;
  }

  /* overrides */

  @Override
  public PropertyRegistry createProperties() {
    // Every inductor returns the same static registry object.
    return propertyGroup;
  }

  @Override
  public ElementProperty valueProperty() {
    return primaryInductance;
  }
}
