/*
 * Base for MOSFET parts. Each instance setting is a static property that reads and writes one
 * field on the cast Mosfet: substrate pin, depletion mode, channel width and length, multiplicity,
 * and drain/source area, perimeter and squares. The string setters send text through those
 * properties' apply. createProperties builds a new registry on every call from the inherited
 * descriptors, then these instance properties, then model parameters such as Level, VTO, KP,
 * Lambda, the series resistances, the bulk junction values and the overlap and junction
 * capacitances. initialize attaches a fresh MosfetModel as the part's model.
 */
package circuit.element;

public abstract class Mosfet extends TemperatureModel {
  /**
   * Both flags default to false. Each stores its parsed state and text in a BooleanValue field on
   * the part.
   */
  public static BooleanProperty hasSubstratePin = new BooleanProperty("HasSubstratePin", false, "false", "true", "has substrate pin") {
    public BooleanValue getFlag(final Part c) {
      return ((Mosfet) c).substratePinValue;
    }

    public void setFlag(final Part c, final BooleanValue value) {
      ((Mosfet) c).substratePinValue = value;
    }
  };
  public static BooleanProperty isDepletionMode = new BooleanProperty("IsDepletionMode", false, "false", "true", "is depletion mode") {
    public BooleanValue getFlag(final Part c) {
      return ((Mosfet) c).depletionModeValue;
    }

    public void setFlag(final Part c, final BooleanValue value) {
      ((Mosfet) c).depletionModeValue = value;
    }
  };
  /**
   * W and L default to empty text. ModelCard.toSpiceString also drops the keys W and L from a
   * MosfetModel's parameter line.
   */
  public static ComponentProperty widthProperty = new ComponentProperty("W", "m", "", "channel width") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).widthValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).widthValue = value;
    }
  };
  public static ComponentProperty lengthProperty = new ComponentProperty("L", "m", "", "channel length") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).lengthValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).lengthValue = value;
    }
  };
  /**
   * Multiplicity defaults to "1". The other geometry values default to empty text, except AD and
   * AS.
   */
  public static ComponentProperty multiplicityProperty = new ComponentProperty("M", "", "1", "multiplicity") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).multiplicityValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).multiplicityValue = value;
    }
  };
  /**
   * The (Double) cast selects the constructor that takes a numeric default, here null, rather than
   * a text one.
   */
  public static ComponentProperty drainAreaProperty = new ComponentProperty("AD", "m\u00b2", (Double) null, "drain diffusion area") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).drainAreaValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).drainAreaValue = value;
    }
  };
  public static ComponentProperty sourceAreaProperty = new ComponentProperty("AS", "m\u00b2", (Double) null, "source diffusion area") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).sourceAreaValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).sourceAreaValue = value;
    }
  };
  /**
   * The perimeter and squares properties follow the same pattern, each reading and writing its own
   * field.
   */
  public static ComponentProperty drainPerimeterProperty = new ComponentProperty("PD", "m", "", "drain perimeter") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).drainPerimeterValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).drainPerimeterValue = value;
    }
  };
  public static ComponentProperty sourcePerimeterProperty = new ComponentProperty("PS", "m", "", "source perimeter") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).sourcePerimeterValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).sourcePerimeterValue = value;
    }
  };
  public static ComponentProperty drainSquaresProperty = new ComponentProperty("NRD", "", "", "number of squares of drain diffusions") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).drainSquaresValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).drainSquaresValue = value;
    }
  };
  public static ComponentProperty sourceSquaresProperty = new ComponentProperty("NRS", "", "", "number of squares of source diffusions") {
    public Quantity getValue(final Part c) {
      return ((Mosfet) c).sourceSquaresValue;
    }

    public void setValue(final Part c, final Quantity value) {
      ((Mosfet) c).sourceSquaresValue = value;
    }
  };

  public static BooleanProperty getSubstratePinProperty() {
    return hasSubstratePin;
  }

  /**
   * These fields start out null until a value is applied through the matching static property.
   */
  public Quantity widthValue, lengthValue;
  public Quantity multiplicityValue;
  public Quantity drainPerimeterValue, sourcePerimeterValue;
  public Quantity drainSquaresValue, sourceSquaresValue;
  public Quantity drainAreaValue, sourceAreaValue;
  public BooleanValue substratePinValue;
  public BooleanValue depletionModeValue;

  /**
   * The model field is inherited. Each call replaces it with a new MosfetModel, so any earlier
   * parameters are dropped.
   */
  public void initialize() {
    model = new MosfetModel();
  }

  /**
   * Each setX passes raw text to the matching static property's apply instead of writing the field
   * directly, so the property's own handling is used for that text.
   */
  public void setDrainArea(final String value) {
    drainAreaProperty.apply(this, value);
  }

  public void setDrainPerimeter(final String value) {
    drainPerimeterProperty.apply(this, value);
  }

  public void setDrainSquares(final String value) {
    drainSquaresProperty.apply(this, value);
  }

  public void setLength(final String value) {
    lengthProperty.apply(this, value);
  }

  public void setMultiplicity(final String value) {
    multiplicityProperty.apply(this, value);
  }

  public void setSourceArea(final String value) {
    sourceAreaProperty.apply(this, value);
  }

  public void setSourcePerimeter(final String value) {
    sourcePerimeterProperty.apply(this, value);
  }

  public void setSourceSquares(final String value) {
    sourceSquaresProperty.apply(this, value);
  }

  /**
   * A new registry, with new model-parameter objects, is created on every call.
   */
  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {
      {
        // The inherited descriptors come first, then the instance properties, then the model
        // parameters.
        Mosfet.this.addDescriptors(this);
        register(hasSubstratePin);
        register(isDepletionMode);
        register(widthProperty);
        register(lengthProperty);
        register(multiplicityProperty);
        register(drainAreaProperty);
        register(sourceAreaProperty);
        register(drainPerimeterProperty);
        register(sourcePerimeterProperty);
        register(drainSquaresProperty);
        register(sourceSquaresProperty);
        // Level (default 1.0) and the junction and capacitance parameters below are put into the
        // properties map directly by key instead of through register.
        final ElementProperty levelParam = new ModelRealParamD("Level", "", 1.0, "level");
        properties.put(levelParam.key, levelParam);
        final ModelRealParamE thresholdParam = new ModelRealParamE("VTO", "V", 2.0, "threshold voltage");
        // The VTO, KP and Lambda objects are also stored in MosfetModel's static
        // resistanceProperty, capacitanceProperty and inductanceProperty. Every call therefore
        // replaces those shared references with the newest instances. The defaults are VTO 2.0 V,
        // KP 0.1 A/V² and Lambda 0.0.
        MosfetModel.resistanceProperty = thresholdParam;
        properties.put(thresholdParam.key, thresholdParam);
        final ModelRealParamF transconductanceParam = new ModelRealParamF("KP", "A/V\u00b2", 0.1, "kp");
        MosfetModel.capacitanceProperty = transconductanceParam;
        properties.put(transconductanceParam.key, transconductanceParam);
        final AuxiliaryValueGParam lambdaParam = new AuxiliaryValueGParam("Lambda", "(1/V)", 0.0, "lambda");
        MosfetModel.inductanceProperty = lambdaParam;
        properties.put(lambdaParam.key, lambdaParam);
        // Source and drain resistance reuse MosfetModel's existing static properties instead of
        // new objects.
        register(MosfetModel.sourceResistanceProperty);
        register(MosfetModel.drainResistanceProperty);
        // IS defaults to 1e-14 A, PB to 0.8 V and MJ to 0.5. All overlap and junction capacitances
        // default to 0.
        final ElementProperty saturationCurrentParam = new AuxiliaryValueJParam("IS", "A", 1e-14, "Bulk junction saturation current");
        properties.put(saturationCurrentParam.key, saturationCurrentParam);
        final ElementProperty junctionPotentialParam = new AuxiliaryValueKParam("PB", "V", 0.8, "Bulk junction potential");
        properties.put(junctionPotentialParam.key, junctionPotentialParam);
        final ElementProperty gradingParam = new ModelParamLElement("MJ", "", 0.5, "Bulk junction bottom grading coefficient");
        properties.put(gradingParam.key, gradingParam);
        final ElementProperty capGateSourceParam = new BridgeParameter("CGSO", "F/m", 0.0, "Gate-source overlap capacitance per meter channel width");
        properties.put(capGateSourceParam.key, capGateSourceParam);
        final ElementProperty capGateBulkParam = new OutputParameter("CGBO", "F/m", 0.0, "Gate-bulk overlap capacitance per meter channel width");
        properties.put(capGateBulkParam.key, capGateBulkParam);
        final ElementProperty capGateDrainParam = new SimulationNodeProperty("CGDO", "F/m", 0.0, "Gate-drain overlap capacitance per meter channel width");
        properties.put(capGateDrainParam.key, capGateDrainParam);
        final ElementProperty capBulkDrainParam = new AuxNodeProperty("CBD", "F", 0.0, "Zero bias bulk-drain junction capacitance");
        properties.put(capBulkDrainParam.key, capBulkDrainParam);
        final ElementProperty capBulkSourceParam = new OnResistanceProperty("CBS", "F", 0.0, "Zero bias bulk-source junction capacitance");
        properties.put(capBulkSourceParam.key, capBulkSourceParam);
      }
    };
  }

  /**
   * Same pattern as the other setters: text goes to widthProperty.apply.
   */
  public void setWidth(final String value) {
    widthProperty.apply(this, value);
  }
}
