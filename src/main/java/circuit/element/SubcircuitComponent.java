/*
 * Part that places a subcircuit symbol and exposes the subcircuit's interface as properties.
 * createProperties starts from the shared unit and symbol descriptors. With a SubcircuitModel
 * circuit attached, it also adds a net-name property for each hidden pin and a hidden property for
 * each numeric or string formal of the solver state's netlist, seeding values from attributes or
 * defaults. Numeric values live in netValues and string ones in parameterValues, and both are
 * mirrored into attributes. setCircuit attaches the model and renames unconnected hidden pins from
 * those properties. clone copies both maps.
 */
package circuit.element;

import app.util.PaintUtil;
import app.util.PreconditionUtils;
import app.tasks.TextUtil;
import app.circuit.editor.CircuitState;
import app.drawing.layout.KicadComponent;
import app.expr.Expression2;
import app.expr.NumberLiteral;
import app.expr.Expression;
import app.expr.StringLiteral;
import app.expr.VariableRef;
import app.circuit.parts.ElementInterface;
import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.SubcircuitModel;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SubcircuitComponent
        extends SubcircuitElement {

  /* properties */

  public static IntegerParam unitProperty;
  static {
    // Unit numbers 1 to 26 map to the letters A to Z that are appended to the designator.
    unitProperty =
            new IntegerParam("Unit", 1, "Unit") {
              public String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

              @Override
              public List<String> listOptions(Part part) {
                List<String> options = new ArrayList<>();
                CircuitState editorSimulation =
                        SimulatorService.instance.circuit;

                for (int i = 1;
                     i <= ((SubcircuitModel) part.circuit).revision;
                     ++i) {
                  String designator = part.getReferenceDesignator() + letters.charAt(i - 1);
                  if (designator.equals(part.referenceDesignator.displayText) ||
                      editorSimulation.findPart(designator) == null) {
                    options.add(Integer.toString(i));
                  }
                }

                return options;
              }

              @Override
              public int getValue(Part part) {
                // The unit is read back from sortIndex, while setValue changes only the
                // designator.
                return ((SubcircuitComponent) part).sortIndex;
              }

              @Override
              public void setValue(
                      Part part,
                      int value) {
                // Acts only while the service is ready and playing, a circuit is attached and the
                // value is 1 to 26; otherwise the call does nothing.
                if (SimulatorService.instance != null &&
                        SimulatorService.instance.isReady() &&
                        SimulatorService.instance.isPlaying() &&
                        part.circuit != null &&
                        value > 0 &&
                        value <= letters.length()) {
                  // A part with several revisions gets a letter, e.g. unit 3 on "U1" applies
                  // "U1C"; a single-revision part gets the plain designator.
                  if (((SubcircuitModel) part.circuit).revision > 1) {
                    referenceDesignatorProperty.apply(part, part.getReferenceDesignator() + letters.charAt(value - 1));

                  } else {
                    referenceDesignatorProperty.apply(part, part.getReferenceDesignator());
                  }
                }
              }
            };

    unitProperty.minValue = 1;
    unitProperty.maxValue = 26;
  }

  public static AbstractNamedParam symbolProperty =
          new AbstractNamedParam("Symbol", "CircuitSafari:SUBCIRCUIT", "symbol") {
            @Override
            public List<String> getOptions(Part part) {
              // The options are all names in the simulator's symbol library, so a service instance
              // must exist.
              return SimulatorService.instance.symbolLibrary.names;
            }

            @Override
            public StringAttributeValue getValueObject(Part part) {
              return ((SubcircuitComponent) part).symbolValue;
            }

            @Override
            public void setValueObject(
                    Part part,
                    StringAttributeValue value) {
              SubcircuitComponent subPart = (SubcircuitComponent) part;
              // A missing display text falls back to the default symbol name.
              if (value.displayText == null) {
                value = new StringAttributeValue(value.text, "CircuitSafari:SUBCIRCUIT");
              }

              subPart.symbolValue = value;

              if (FullscreenActivity.instance != null) {
                FullscreenActivity.instance.symbolsChanged = true;
              }

              // The default symbol, or the absence of a service, leaves no model; any other name
              // is looked up in the symbol library by display text.
              subPart.subcircuitModel =
                      value.displayText.equals("CircuitSafari:SUBCIRCUIT") ||
                              SimulatorService.instance == null ? null :
                              SimulatorService.instance.symbolLibrary.findPart(
                                      value.displayText);

              // The attached circuit's label follows the model's reference, or becomes null when
              // there is no model.
              if (part.circuit != null) {
                //noinspection ConstantConditions
                ((SubcircuitModel) part.circuit).label =
                        subPart.subcircuitModel == null ? null : subPart.subcircuitModel.reference;
              }
            }
          };

  /* fields */

  public KicadComponent subcircuitModel;
  /**
   * Must be set whenever subcircuitModel is non-null, because getSubcircuitModel reads its display
   * text.
   */
  public StringAttributeValue symbolValue;
  /**
   * Keyed by the decapitalized formal name; each entry is mirrored as text in attributes.
   */
  public HashMap<String, Quantity> netValues =
          new HashMap<String, Quantity>();
  /**
   * Keyed by the decapitalized string-formal name and replaced by copies on write, so earlier map
   * objects keep their contents.
   */
  public HashMap<String, StringAttributeValue> parameterValues =
          new HashMap<String, StringAttributeValue>();

  /**
   * Renames the shared model on every call to the symbol name after its last colon, e.g.
   * "Lib:OPAMP" gives "OPAMP"; a name with no colon is used whole.
   */
  public KicadComponent getSubcircuitModel() {
    if (subcircuitModel == null) {
      return null;
    }

    String sourceName = symbolValue.displayText;

    // cut out libname
    int pos = sourceName.lastIndexOf(':');
    if (pos != -1) {
      sourceName = sourceName.substring(pos + 1);
    }

    // the model is named after the symbol without its library prefix
    this.subcircuitModel.name = sourceName;
    return this.subcircuitModel;
  }

  @Override
  public String getSourceName() {
    // Unlike the model name, this keeps the library prefix.
    return symbolValue.displayText;
  }

  @Override
  public PropertyRegistry createProperties() {
    // The fixed part of the registry is set up before any per-subcircuit properties are added.
    PropertyRegistry propertyGroup = new PropertyRegistry() {{
      defineProperties(this);

      register(unitProperty);
      register(symbolProperty);
    }};

    // A null circuit skips every dynamic property; a circuit of any other type fails this cast.
    SubcircuitModel subcircuit = (SubcircuitModel) circuit;

    if (subcircuit != null) {
      for (int ndx = 0; ndx < subcircuit.nodeIds.length; ++ndx) {
        // Only hidden pins get a net-name property. Pin "VDD" yields key "vddNetName", default
        // "VDD" and description "VDD Net Name".
        if (subcircuit.pinModels[ndx] == Pin.Side.HIDDEN) {
          String pinName = subcircuit.getPinName(ndx);

          ElementProperty netNameProperty = new NodeNameParam(
                  pinName.toLowerCase(Locale.ENGLISH) + "NetName",
                  pinName.toUpperCase(Locale.ENGLISH),
                  PaintUtil.concat(pinName, " Net Name")) {
            @Override
            public StringAttributeValue getValueObject(Part part) {
              // A new value is built on every read from attributes under the decapitalized key; a
              // missing entry reads as empty text.
              String value =
                      part.attributes.get(
                              TextUtil.decapitalize(key));

              return new StringAttributeValue((value == null) ? "" : value);
            }

            @Override
            public void setValueObject(
                    Part part,
                    StringAttributeValue value) {
              // The net name is stored trimmed and upper-cased, and the service is told the
              // circuit changed.
              String v = value.displayText.trim().toUpperCase(Locale.ENGLISH);

              part.attributes.put(TextUtil.decapitalize(key), v);
              if (SimulatorService.instance != null) {
                SimulatorService.instance.circuitChanged = true;
              }
            }
          };

          propertyGroup.properties.put(netNameProperty.key, netNameProperty);
        }
      }

      // Without a solver state, neither numeric nor string formals are added.
      CircuitState subCircuitSimulation = subcircuit.solverState;
      if (subCircuitSimulation != null) {
        Map<String, Quantity> nodeValues = subCircuitSimulation.netlist.formals;

        for (Map.Entry<String, Quantity> entry : nodeValues.entrySet()) {
          String attributeKey = TextUtil.decapitalize(entry.getKey());

          Expression exp = entry.getValue().parsedValue;

          String unit = TextUtil.unescapeJava(entry.getValue().unit);
          // Only a formal whose expression is a number literal gets a numeric default, e.g. 2.5;
          // any other expression gives NaN, which seeds as "NaN".
          Double defaultValue =
                  (exp instanceof NumberLiteral) ?
                          ((NumberLiteral) exp).value :
                          Double.NaN;

          // The Double constructor makes the formal's name both the label and the description.
          ComponentProperty property =
                  new ComponentProperty(
                          attributeKey,
                          unit,
                          defaultValue) {

                    @Override
                    public Quantity getValue(Part part) {
                      return ((SubcircuitComponent) part).netValues.get(attributeKey);
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                      SubcircuitComponent subcircuit = ((SubcircuitComponent) part);
                      // The text goes to attributes and the Quantity to netValues, keeping both in
                      // step.
                      part.attributes.put(attributeKey, value.text);
                      subcircuit.netValues.put(attributeKey, value);
                    }
                  };

          property.hidden = true;

          // Seeds only when nothing is stored, so rebuilding the registry keeps edits. The stored
          // attribute text is preferred over the default, and apply parses it with NaN as the
          // previous number.
          if (property.getValue(this) == null) {
            String value = attributes.get(attributeKey);
            if (value == null) {
              value = Double.toString(defaultValue);
            }
            property.apply(this, value);
          }

          propertyGroup.properties.put(property.key, property);
        }
      }

      if (subCircuitSimulation != null) {
        Set<Map.Entry<String, Expression2>> entrySet = subCircuitSimulation.netlist.stringFormals.entrySet();

        for (final Map.Entry<String, Expression2> entry : entrySet) {
          final String k = TextUtil.decapitalize(entry.getKey());
          Expression2 exp = entry.getValue();
          // A formal whose default is a string literal offers its content as the default; any
          // other expression defaults to empty text.
          String v = exp instanceof StringLiteral ? ((StringLiteral) exp).value : "";

          ChoiceParam property = new ChoiceParam(k, v, k) {

            @Override
            public void assign(Part part, String value) {
              SubcircuitComponent component = (SubcircuitComponent) part;

              // Writes go into fresh copies of attributes and parameterValues, so any other holder
              // of the previous map objects does not see the change.
              component.attributes = new HashMap(part.attributes);
              part.attributes.put(k, value);
              component.parameterValues = new HashMap(component.parameterValues);
              // A null value reaches checkValueGiven as a failed check before trim would
              // dereference it.
              if (value == null) {
                PreconditionUtils.checkValueGiven(false);
              }

              // an expression keeps the display text it had before
              String displayText = value.trim().startsWith("{") ?
                      component.parameterValues.get(k) == null ? null : component.parameterValues.get(k).displayText :
                      value;

              // The constructor reparses the text, so a string-literal parse replaces this display
              // text with the literal's content.
              component.parameterValues.put(k, new StringAttributeValue(value, displayText));
            }

            @Override
            public ElementProperty resolveProperty(Part part) {
              // Searches every layer of the nested netlist for a ChoiceParam whose value is a
              // variable reference to this formal's original, not decapitalized, name. The match
              // is resolved again on its own part, so chains through deeper subcircuits end at the
              // property that holds a concrete choice. With no match it returns this property.
              CircuitState subSubCircuitSimulation = ((SubcircuitComponent) part).getNetlist();

              for (int layer = 0; layer < subSubCircuitSimulation.getLayerCount(); ++layer) {
                Iterator<ElementInterface> partsIterator = PaintUtil.layerIterator(subSubCircuitSimulation, layer);

                while (partsIterator.hasNext()) {
                  ElementInterface component = partsIterator.next();
                  Part subPart = component.getNode();

                  for (ElementProperty property : subPart) {
                    if (property instanceof ChoiceParam) {
                      Expression2 exp2 = ((ChoiceParam) property).getValueObject(component.getNode()).parsedValue;

                      if (exp2 instanceof VariableRef && ((VariableRef) exp2).name.equals(entry.getKey())) {
                        return property.resolveProperty(component.getNode());
                      }
                    }
                  }
                }
              }

              return this;
            }

            @Override
            public Part resolveOwner(Part part) {
              // Runs the same search as resolveProperty but returns the owning part, falling back
              // to the given part. getOptions pairs the two results, so their searches must stay
              // alike.
              CircuitState subSubCircuitSimulation = ((SubcircuitComponent) part).getNetlist();

              for (int layer = 0; layer < subSubCircuitSimulation.getLayerCount(); ++layer) {
                Iterator<ElementInterface> partsIterator = PaintUtil.layerIterator(subSubCircuitSimulation, layer);

                while (partsIterator.hasNext()) {
                  ElementInterface component = partsIterator.next();
                  Part subPart = component.getNode();

                  for (ElementProperty property : subPart) {
                    if (property instanceof ChoiceParam) {
                      Expression2 exp2 = ((ChoiceParam) property).getValueObject(component.getNode()).parsedValue;

                      if (exp2 instanceof VariableRef && ((VariableRef) exp2).name.equals(entry.getKey())) {
                        return property.resolveOwner(component.getNode());
                      }
                    }
                  }
                }
              }

              return part;
            }

            @Override
            public List<String> getOptions(Part part) {
              // An unresolved formal offers no options; otherwise the resolved property lists its
              // options for its own owner.
              ChoiceParam property = (ChoiceParam) resolveProperty(part);

              return property == this ?
                      new ArrayList<String>() :
                      property.getOptions(resolveOwner(part));
            }

            @Override
            public StringAttributeValue getValueObject(Part part) {
              StringAttributeValue value = ((SubcircuitComponent) part).parameterValues.get(k);
              // Requires the value to have been seeded, which createProperties does through
              // assign.
              PreconditionUtils.checkValueStored(value != null);

              return value;
            }

            @Override
            public void assignValue(
                    Part part,
                    StringAttributeValue value) {
              PreconditionUtils.checkPartGiven(part != null);
              PreconditionUtils.checkValueObjectGiven(value != null);

              SubcircuitComponent component = (SubcircuitComponent) part;
              PreconditionUtils.checkAttributesPresent(part.attributes != null);
              // The attribute for this key must already exist, which seeding guarantees.
              PreconditionUtils.checkAttributePresent(part.attributes.get(k) != null);

              // Equal text leaves both maps untouched, so a value that differs only in display
              // text is not stored.
              if (!part.attributes.get(k).equals(value.text)) {
                component.attributes = new HashMap(part.attributes);
                part.attributes.put(k, value.text);
                PreconditionUtils.checkParametersPresent(component.parameterValues != null);
                component.parameterValues = new HashMap(component.parameterValues);
                component.parameterValues.put(k, value);
              }
            }

            @Override
            public void setValueObject(
                    Part part,
                    StringAttributeValue value) {

              SubcircuitElement component = (SubcircuitElement) part;
              // Every write through the value-object path goes through assignValue's checks.
              assignValue(component, value);
            }
          };

          property.hidden = true;

          // Seeding through assign writes the attribute too, so assignValue's precondition holds
          // afterwards.
          if (parameterValues.get(k) == null) {
            property.assign(
                    this,
                    (attributes.get(k) != null) ? attributes.get(k) : v);
          }

          propertyGroup.properties.put(property.key, property);
        }
      }
    }

    return propertyGroup;
  }

  @Override
  public void setCircuit(CircuitElement circuit) {
    // The circuit must be a non-null SubcircuitModel; the loop below dereferences it.
    this.circuit = circuit;

    SubcircuitModel subcircuitModel = (SubcircuitModel) this.circuit;

    // Fixup hidden pin aliases
    //
    for (int ndx = 0; ndx < subcircuitModel.nodeIds.length; ++ndx) {
      // Only hidden pins that have no node yet are renamed.
      if (subcircuitModel.pinModels[ndx] == Pin.Side.HIDDEN &&
              subcircuitModel.pinNodes[ndx] == null) {
        String pinName = subcircuitModel.getPinName(ndx);

        // The registry is rebuilt once for each such pin, which also seeds any missing formal
        // values.
        PropertyRegistry propertyGroup = createProperties();

        // Pin "VDD" is looked up as "vddNetName".
        String key = pinName.toLowerCase(Locale.ENGLISH);

        ElementProperty property = propertyGroup.properties.get(key + "NetName");

        // A stored net name replaces the pin name; empty text keeps the pin's own name.
        if (property != null && !property.readDisplayText(this).equals("")) {
          pinName = property.readDisplayText(this);
        }

        subcircuitModel.replacePin(ndx, new Node(pinName));
      }
    }
  }

  @Override
  public int[] getPinIndices() {
    // Reports no pin indices.
    return new int[0];
  }

  @Override
  public Object clone() {
    SubcircuitComponent clone = (SubcircuitComponent) super.clone();
    // The map copies are shallow: clone and original share their Quantity and StringAttributeValue
    // objects, but later puts stay separate.
    clone.netValues = (HashMap) netValues.clone();
    clone.parameterValues = (HashMap) parameterValues.clone();

    return clone;
  }
}
