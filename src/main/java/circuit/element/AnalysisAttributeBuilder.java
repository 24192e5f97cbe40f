/*
 * Chooses which editable properties the registry of one SpiceSimulation holds. The constructor
 * reads the simulation's current directive, measure, sweep, option and parameter settings and
 * registers only the properties those settings use. While hasUnits is false, every test that also
 * accepts !hasUnits passes, so nearly the whole set is registered. The constructor ends by setting
 * hasUnits to true, so later builds get the filtered set. Properties whose unit, default or
 * description depends on the current state are built here as anonymous ComponentProperty or
 * BooleanProperty subclasses and put straight into the properties map, and each reads and writes
 * the fields of whatever part it is handed.
 */
package circuit.element;

import app.tasks.TextUtil;

import circuit.element.SpiceSimulation.DirectiveKind;
import circuit.element.SpiceSimulation.ParameterDefinition;
import circuit.element.SpiceSimulation.SimulatorOption;
import circuit.element.SpiceSimulation.SweepVariable;
import circuit.element.SpiceSimulation.ValueKind;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import sim.state.CircuitState;
import sim.state.CircuitState.AnalysisType;
import sim.state.CircuitState.MeasureCondition;
import sim.state.CircuitState.MeasureFrom;
import sim.state.CircuitState.MeasureFunction;
import sim.state.CircuitState.MeasureTarget;

public class AnalysisAttributeBuilder extends PropertyRegistry {
  /**
   * The simulation whose state selects the properties; the constructor also writes its
   * formalParameterNames for MODEL directives and its hasUnits flag.
   */
  public final SpiceSimulation simulation;

  public AnalysisAttributeBuilder(final SpiceSimulation simulation) {
    this.simulation = simulation;

    final ValueKind stringKind = ValueKind.STRING;
    final ValueKind doubleKind = ValueKind.DOUBLE;
    final SweepVariable parameterSweep = SweepVariable.PARAMETER;
    final MeasureCondition atCondition = MeasureCondition.AT;
    final SweepVariable partValueSweep = SweepVariable.PART_VALUE;
    final AnalysisType tranAnalysis = AnalysisType.TRAN;
    final MeasureFunction derivFunction = MeasureFunction.DERIV;
    final MeasureFunction ordinateValueFunction = MeasureFunction.ORDINATE_VALUE;
    final AnalysisType acAnalysis = AnalysisType.AC;

    register(SpiceSimulation.isSpiceDirectiveProperty);
    register(SpiceSimulation.spiceGuiProperty);
    // Once hasUnits is true, the plain text property and the directive section below exclude each
    // other: text shows unless both the directive and GUI flags are on, and the section shows only
    // when both are on; with hasUnits false both appear.
    if (!simulation.hasUnits ||
        !simulation.spiceDirectiveFlag.enabled ||
        !simulation.spiceGuiFlag.enabled)
      register(SpiceSimulation.textProperty);
    if (!simulation.hasUnits ||
        simulation.spiceDirectiveFlag.enabled && simulation.spiceGuiFlag.enabled) {
      register(SpiceSimulation.sectionSeparator1);
      register(SpiceSimulation.directiveProperty);
      if (simulation.directiveKind == DirectiveKind.MUTUAL_INDUCTANCE || !simulation.hasUnits) {
        register(SpiceSimulation.inductorReferenceDesignatorsProperty);
        register(SpiceSimulation.couplingCoefficientProperty);
      }
      if (simulation.directiveKind == DirectiveKind.MEASURE || !simulation.hasUnits) {
        register(SpiceSimulation.analysisProperty);
        register(SpiceSimulation.resultNameProperty);
        register(SpiceSimulation.operationProperty);
        // ABSCISSA_VALUE and ABSCISSA_DISTANCE take no expression, so the expression field is left
        // out for them.
        if (simulation.operationKind != MeasureFunction.ABSCISSA_VALUE &&
            simulation.operationKind != MeasureFunction.ABSCISSA_DISTANCE)
          register(SpiceSimulation.expressionProperty);
        // EVALUATE_AFTER_SIMULATION skips the whole trigger, from and to part of the measure.
        if (simulation.operationKind != MeasureFunction.EVALUATE_AFTER_SIMULATION ||
            !simulation.hasUnits) {
          register(SpiceSimulation.sectionSeparator4);
          if (simulation.operationKind == MeasureFunction.ABSCISSA_VALUE ||
              simulation.operationKind == ordinateValueFunction ||
              simulation.operationKind == derivFunction ||
              !simulation.hasUnits)
            register(SpiceSimulation.triggerConditionProperty);
          // && binds tighter than ||, so this reads (operation is ABSCISSA_VALUE, ORDINATE_VALUE
          // or DERIV, and the trigger condition is AT) or !hasUnits; e.g. DERIV with AT gets the
          // single At field, DERIV with any other condition does not.
          if ((simulation.operationKind == MeasureFunction.ABSCISSA_VALUE ||
              simulation.operationKind == ordinateValueFunction ||
              simulation.operationKind == derivFunction) &&
              simulation.triggerConditionKind ==
                  atCondition ||
              !simulation.hasUnits) {
            // Built here because its unit follows the current analysisKind: TRAN gives "s", AC
            // gives "Hz", anything else no unit, and the description switches the same way.
            ElementProperty triggerConditionAtProperty =
                new ComponentProperty("TriggerConditionAt", "At",
                simulation.analysisKind == tranAnalysis ? "s" :
                    simulation.analysisKind == acAnalysis ? "Hz" : "", "1",
                simulation.analysisKind ==
                    tranAnalysis ? "\"time at which expression " +
                    "should be evaluated\"" :
                    simulation.analysisKind ==
                        acAnalysis ? "frequency at which " +
                                "expression " +
                                "should be evaluated" :
                        "abscissa value at which expression " +
                            "should be evaluated") {
              @Override
              public Quantity getValue(Part part) {
                return ((SpiceSimulation)part).atValue;
              }

              @Override
              public void setValue(Part part, Quantity object) {
                ((SpiceSimulation)part).atValue = object;
              }
            };
            properties.put(triggerConditionAtProperty.key, triggerConditionAtProperty);
          }
          // With hasUnits true this is exactly the negation of the test above, so a measure gets
          // either the At value or the from/trigger fields, never both.
          if (simulation.operationKind != MeasureFunction.ABSCISSA_VALUE &&
              simulation.operationKind != ordinateValueFunction &&
              simulation.operationKind != derivFunction ||
              simulation.triggerConditionKind !=
                  atCondition ||
              !simulation.hasUnits) {
            // The three point-style operations (ABSCISSA_VALUE, ORDINATE_VALUE, DERIV) get no
            // measure-from choice; only other operations do.
            if (simulation.operationKind != MeasureFunction.ABSCISSA_VALUE &&
                simulation.operationKind != ordinateValueFunction &&
                simulation.operationKind != derivFunction ||
                !simulation.hasUnits)
              register(SpiceSimulation.measureFromProperty);
            // The from value, in the analysis unit, shows only when measuring from a fixed
            // abscissa value.
            if (!simulation.hasUnits || simulation.measureFromKind ==
                MeasureFrom.FROM_VALUE) {
              ElementProperty fromValueProperty = new ComponentProperty("FromValue",
                  simulation.analysisKind == tranAnalysis ? "s" :
                      simulation.analysisKind == acAnalysis ? "Hz" :
                          "", "1",
                  "abscissa value at which " +
                      "measurement begins") {
                @Override
                public Quantity getValue(Part part) {
                  return ((SpiceSimulation)part).fromValue;
                }

                @Override
                public void setValue(Part part, Quantity object) {
                  ((SpiceSimulation)part).fromValue = object;
                }
              };
              properties.put(fromValueProperty.key, fromValueProperty);
            }
            // With hasUnits true, the three point-style operations reach this block only when
            // their condition is not AT, so they always get the trigger fields; other operations
            // get them only when measuring from a trigger.
            if (!simulation.hasUnits || simulation.measureFromKind ==
                MeasureFrom.TRIGGER ||
                simulation.operationKind == MeasureFunction.ABSCISSA_VALUE ||
                simulation.operationKind == ordinateValueFunction ||
                simulation.operationKind == derivFunction) {
              register(SpiceSimulation.triggerConditionLhsProperty);
              register(SpiceSimulation.triggerConditionRhsProperty);
              // The duration uses seconds only for TRAN; unlike the At, From and To values, it
              // gets no "Hz" for AC.
              ElementProperty triggerTdProperty = new ComponentProperty(
                  "TriggerConditionTd",
                  simulation.analysisKind == tranAnalysis ? "s" : "",
                  "0",
                  "minimum cross duration to be counted") {
                @Override
                public Quantity getValue(Part part) {
                  return ((SpiceSimulation)part).triggerTdValue;
                }

                @Override
                public void setValue(Part part, Quantity object) {
                  ((SpiceSimulation)part).triggerTdValue = object;
                }
              };
              properties.put(triggerTdProperty.key, triggerTdProperty);
              register(SpiceSimulation.triggerEdgeProperty);
              // With hasUnits false the count is registered without looking at the edge kind.
              // Otherwise ordinals 0, 2 and 4 get a count, 1, 3 and 5 get none, and any further
              // ordinal throws UnsupportedOperationException.
              if (simulation.hasUnits) {
                // only every other edge kind takes a count
                switch (simulation.triggerEdgeKind.ordinal()) {
                  case 0:
                  case 2:
                  case 4:
                    register(SpiceSimulation.triggerCountProperty);
                    break;
                  case 1:
                  case 3:
                  case 5:
                    break;
                  default:
                    throw new UnsupportedOperationException();
                }
              } else
                register(SpiceSimulation.triggerCountProperty);
            }
          }
          // The "to" section is only for operations that measure over a range; the three
          // point-style operations stop after the trigger section.
          if (simulation.operationKind != MeasureFunction.ABSCISSA_VALUE &&
              simulation.operationKind != ordinateValueFunction &&
              simulation.operationKind != derivFunction ||
              !simulation.hasUnits) {
            register(SpiceSimulation.sectionSeparator5);
            register(SpiceSimulation.measureToProperty);
            // The end value is registered only for a TO_VALUE target; its default "2" sits above
            // the from value's default "1".
            if (!simulation.hasUnits || simulation.measureToKind == MeasureTarget.TO_VALUE) {
              ElementProperty toValueProperty = new ComponentProperty("ToValue",
                  simulation.analysisKind ==
                  tranAnalysis ? "s" : simulation.analysisKind == acAnalysis ? "Hz" : "", "2",
                  "abscissa value at which measurement ends") {
                @Override
                public Quantity getValue(Part part) {
                  return ((SpiceSimulation)part).toValueValue;
                }

                @Override
                public void setValue(Part part, Quantity object) {
                  ((SpiceSimulation)part).toValueValue = object;
                }
              };
              properties.put(toValueProperty.key, toValueProperty);
            }
            // The second trigger mirrors the first field for field, with its own Td, edge and
            // count fields and the same ordinal rule for the count.
            if (!simulation.hasUnits || simulation.measureToKind == MeasureTarget.TRIGGER2) {
              register(SpiceSimulation.trigger2ConditionLhsProperty);
              register(SpiceSimulation.trigger2ConditionRhsProperty);
              ElementProperty trigger2TdProperty = new ComponentProperty("Trigger2ConditionTd",
                  simulation.analysisKind == tranAnalysis ? "s" : "", "0",
                  "delay before trigger 2 condition is valid") {
                @Override
                public Quantity getValue(Part part) {
                  return ((SpiceSimulation)part).trigger2TdValue;
                }

                @Override
                public void setValue(Part part, Quantity object) {
                  ((SpiceSimulation)part).trigger2TdValue = object;
                }
              };
              properties.put(trigger2TdProperty.key, trigger2TdProperty);
              register(SpiceSimulation.trigger2EdgeProperty);
              if (simulation.hasUnits) {
                // only every other edge kind takes a count
                switch (simulation.trigger2EdgeKind.ordinal()) {
                  case 0:
                  case 2:
                  case 4:
                    register(SpiceSimulation.trigger2CountProperty);
                    break;
                  case 1:
                  case 3:
                  case 5:
                    break;
                  default:
                    throw new UnsupportedOperationException();
                }
              } else
                register(SpiceSimulation.trigger2CountProperty);
            }
          }
        }
      }
      // Each directive block below tests its own kind or !hasUnits, so with hasUnits false every
      // block runs in turn.
      if (simulation.directiveKind == DirectiveKind.TRAN || !simulation.hasUnits) {
        register(SpiceSimulation.maximumTimeStepProperty);
        register(SpiceSimulation.stopTimeProperty);
        register(SpiceSimulation.uicProperty);
      }
      if (simulation.directiveKind == DirectiveKind.DC || !simulation.hasUnits) {
        register(SpiceSimulation.dcSweepTypeProperty);
        // A part-value sweep names a component by reference designator and a parameter sweep names
        // a parameter; other sweep kinds get neither field.
        if (simulation.dcSweepKind == partValueSweep || !simulation.hasUnits)
          register(SpiceSimulation.dcSweepReferenceDesignatorProperty);
        if (simulation.dcSweepKind == parameterSweep || !simulation.hasUnits)
          register(SpiceSimulation.dcSweepParameterNameProperty);
        register(SpiceSimulation.dcSweepStartValueProperty);
        register(SpiceSimulation.dcSweepEndValueProperty);
        register(SpiceSimulation.dcSweepIncrementProperty);
        register(SpiceSimulation.sectionSeparator2);
        register(SpiceSimulation.secondVariableProperty);
        // The second sweep variable uses the same step properties that the STEP directive block
        // registers further down.
        if (!simulation.hasUnits || simulation.secondVariableFlag.enabled) {
          register(SpiceSimulation.stepTypeProperty);
          if (simulation.stepKind == partValueSweep || !simulation.hasUnits)
            register(SpiceSimulation.stepReferenceDesignatorProperty);
          if (simulation.stepKind == parameterSweep || !simulation.hasUnits)
            register(SpiceSimulation.stepParameterNameProperty);
          register(SpiceSimulation.customStepProperty);
          // A custom step takes a list of values; otherwise start, end and increment are used;
          // with hasUnits false both forms appear.
          if (!simulation.hasUnits || simulation.customStepFlag.enabled)
            register(SpiceSimulation.stepValuesProperty);
          if (!simulation.hasUnits || !simulation.customStepFlag.enabled) {
            register(SpiceSimulation.stepStartValueProperty);
            register(SpiceSimulation.stepEndValueProperty);
            register(SpiceSimulation.stepIncrementProperty);
          }
        }
      }
      if (simulation.directiveKind == DirectiveKind.AC || !simulation.hasUnits) {
        register(SpiceSimulation.logTypeProperty);
        // Each sweep scale gets its own sample-count field: LINEAR a total count, DECADE samples
        // per decade, OCTAVE samples per octave.
        if (simulation.logKind == CircuitState.SweepScale.LINEAR ||
            !simulation.hasUnits)
          register(SpiceSimulation.numberOfSamplesProperty);
        if (simulation.logKind == CircuitState.SweepScale.DECADE || !simulation.hasUnits)
          register(SpiceSimulation.samplesPerDecadeProperty);
        if (simulation.logKind == CircuitState.SweepScale.OCTAVE || !simulation.hasUnits)
          register(SpiceSimulation.samplesPerOctaveProperty);
        register(SpiceSimulation.startFrequencyProperty);
        register(SpiceSimulation.endFrequencyProperty);
      }
      if (simulation.directiveKind == DirectiveKind.STEP || !simulation.hasUnits) {
        register(SpiceSimulation.stepTypeProperty);
        if (simulation.stepKind == partValueSweep || !simulation.hasUnits)
          register(SpiceSimulation.stepReferenceDesignatorProperty);
        if (simulation.stepKind == parameterSweep || !simulation.hasUnits)
          register(SpiceSimulation.stepParameterNameProperty);
        register(SpiceSimulation.customStepProperty);
        if (!simulation.hasUnits || simulation.customStepFlag.enabled)
          register(SpiceSimulation.stepValuesProperty);
        if (!simulation.hasUnits || !simulation.customStepFlag.enabled) {
          register(SpiceSimulation.stepStartValueProperty);
          register(SpiceSimulation.stepEndValueProperty);
          register(SpiceSimulation.stepIncrementProperty);
        }
      }
      if (simulation.directiveKind == DirectiveKind.OPTIONS || !simulation.hasUnits) {
        register(SpiceSimulation.optionNameProperty);
        // Each option name shows only its own value field.
        if (simulation.optionKind == SimulatorOption.GMIN || !simulation.hasUnits)
          register(SpiceSimulation.gminProperty);
        if (simulation.optionKind == SimulatorOption.IMPLEMENTATION || !simulation.hasUnits)
          register(SpiceSimulation.simulatorImplementationProperty);
        if (simulation.optionKind == SimulatorOption.MAXORD ||
            !simulation.hasUnits)
          register(SpiceSimulation.maxordProperty);
        if (simulation.optionKind == SimulatorOption.METHOD || !simulation.hasUnits)
          register(SpiceSimulation.methodProperty);
        if (simulation.optionKind == SimulatorOption.RSHUNT ||
            !simulation.hasUnits)
          register(SpiceSimulation.rshuntProperty);
        if (simulation.optionKind == SimulatorOption.TEMP || !simulation.hasUnits)
          register(SpiceSimulation.temperatureProperty);
        if (simulation.optionKind == SimulatorOption.TNOM || !simulation.hasUnits)
          register(SpiceSimulation.tnomProperty);
      }
      if (simulation.directiveKind == DirectiveKind.PARAM || !simulation.hasUnits) {
        register(SpiceSimulation.parameterNameProperty);
        register(SpiceSimulation.parameterTypeProperty);
        if (simulation.parameterKind == doubleKind || !simulation.hasUnits) {
          // The unit is looked up from the running circuit for the named parameter, but only when
          // hasUnits is true and SimulatorService.instance exists and isReady; otherwise it is
          // empty.
          ElementProperty parameterValueProperty = new ComponentProperty("ParameterValue",
              simulation.hasUnits &&
              SimulatorService.instance != null && SimulatorService.instance.isReady() ?
              SimulatorService.instance.circuit.getParameterUnits(
                  simulation.parameterNameValue.displayText) : "", "1",
              "value") {
            @Override
            public Quantity getValue(Part part) {
              return ((SpiceSimulation)part).parameterValue;
            }

            @Override
            public void setValue(Part part, Quantity object) {
              ((SpiceSimulation)part).parameterValue = object;
            }
          };
          properties.put(parameterValueProperty.key, parameterValueProperty);
        }
        // String parameters use the shared text property instead of the numeric one built above.
        if (simulation.parameterKind == stringKind ||
            !simulation.hasUnits)
          register(SpiceSimulation.parameterValueProperty);
      }
      if (simulation.directiveKind == DirectiveKind.FORMAL || !simulation.hasUnits) {
        register(SpiceSimulation.formalParameterNameProperty);
        register(SpiceSimulation.parameterTypeProperty);
        if (simulation.parameterKind == doubleKind || !simulation.hasUnits) {
          register(SpiceSimulation.parameterUnitsProperty);
          // The default value's unit is the user-entered units text passed through
          // TextUtil.unescapeJava, or empty when no units are set; the value itself is kept in the
          // same parameterValue field the PARAM block uses.
          ElementProperty defaultValueProperty = new ComponentProperty(
              "FormalParameterDefaultValue",
              "DefaultValue", simulation.parameterUnitsValue == null ? "" :
                 TextUtil.unescapeJava(simulation.parameterUnitsValue.displayText), "1",
              "formal parameter default value") {
            @Override
            public Quantity getValue(Part part) {
              return ((SpiceSimulation)part).parameterValue;
            }

            @Override
            public void setValue(Part part,
                                 Quantity object) {
              ((SpiceSimulation)part).parameterValue = object;
            }
          };
          properties.put(defaultValueProperty.key, defaultValueProperty);
        }
        if (simulation.parameterKind == stringKind || !simulation.hasUnits)
          register(SpiceSimulation.formalParameterValueProperty);
      }
      // Unlike the blocks above, this test has no !hasUnits alternative, so model parameter
      // properties are built only for MODEL directives.
      if (simulation.directiveKind == DirectiveKind.MODEL)
      {
        register(SpiceSimulation.modelNameProperty);
        register(SpiceSimulation.modelTypeProperty);
        // Joins the parameter map's keys with single spaces in map iteration order, e.g. keys
        // alpha and beta give "alpha beta" and an empty map gives ""; the list property below
        // presents the result.
        StringBuilder nameBuilder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Quantity>
                parameter: simulation.getParameterMap().entrySet()) {
          if (!first)
            nameBuilder.append(" ");
          nameBuilder.append(parameter.getKey());
          first = false;
        }
        simulation.formalParameterNames = new StringAttributeValue(
            nameBuilder.toString());
        ElementProperty attributeNamesProperty =
            simulation.new ModelParameterListProperty("AttributeNames",
            "AttributeNames", "",
            "attribute names");
        properties.put(attributeNamesProperty.key, attributeNamesProperty);
        // The definitions map may be null, in which case every parameter falls back to the
        // generated description and defaults below.
        Map<String, ParameterDefinition> parameterDefinitions =
            simulation.parameterDefinitions();
        for (Map.Entry<String, Quantity> parameter:
            simulation.getParameterMap().entrySet()) {
          final String name = parameter.getKey();
          ParameterDefinition definition = parameterDefinitions == null ?
              null : parameterDefinitions.get(name);
          final String defaultingCurrentValue;
          final String unit;
          final String description;
          final boolean isFlag;
          // Without a definition, a name that is all upper case or non-letters is its own
          // description. Otherwise the split parts are joined with spaces, the first kept as is
          // and the rest lowercased, e.g. parts gain and Margin give "gain margin". The default is
          // then "1", with no unit, and the parameter is never a flag.
          if (definition == null) {
            if (TextUtil.isAllUpperOrNonLetter(name))
              description = name;
            else {
              String[] parts = TextUtil.splitCamelCase(name);
              StringBuilder descriptionBuilder = new StringBuilder();
              descriptionBuilder.append(parts[0]);
              for (int i = 1; i < parts.length; i++) {
                descriptionBuilder.append(" ");
                descriptionBuilder.append(parts[i].toLowerCase(Locale.ENGLISH));
              }
              description = descriptionBuilder.toString();
            }
            defaultingCurrentValue = "1";
            unit = "";
            isFlag = false;
          } else {
            unit = definition.units;
            isFlag = SpiceSimulation.isFlag(definition);
            // A text default refers to something else. "1 / GMIN" is computed from the simulator's
            // current gmin (0.0 when there is no service). Any other text names another parameter,
            // whose current map value is used, or else that parameter's definition default.
            if (definition.hasText) {
              if (definition.textValue.equals("1 / GMIN")) {
                final SimulatorService simulatorService =
                    SimulatorService.instance;
                defaultingCurrentValue = TextUtil.formatSpice(simulatorService == null ?
                            0.0 : 1 / simulatorService.solverOptions.gmin, 4);
              } else {
                Quantity value =
                        simulation.getParameterMap().get(definition.textValue);
                if (value != null)
                  defaultingCurrentValue = value.text;
                else {
                  ParameterDefinition referencedDefinition =
                          parameterDefinitions.get(definition.textValue);
                  defaultingCurrentValue = TextUtil.formatSpice(
                          referencedDefinition.defaultValue, 4);
                }
              }
            } else
              defaultingCurrentValue = TextUtil.formatSpice(definition.defaultValue, 4);
            description = definition.description;
          }
          final ElementProperty parameterProperty;
          // isFlag can only be true when a definition exists, so definition.defaultValue is
          // reached only with a non-null definition.
          if (isFlag)
            parameterProperty = new BooleanProperty(name, definition.defaultValue != 0.0,
                "off", "on", description) {
              @Override
              public BooleanValue getFlag(Part part) {
                // A missing entry or a zero value reads as off; any non-zero value reads as on.
                Quantity flagValue =
                    ((SpiceSimulation)part).getParameterMap().get(name);
                final boolean
                        enabled = flagValue != null && flagValue.numericValue != 0.0;
                return new BooleanValue(enabled, new StringAttributeValue(enabled ? trueValue :
                    falseValue));
              }

              @Override
              public void setFlag(Part part,
                                  BooleanValue object) {
                // The map is copied into a new LinkedHashMap, changed and passed back through
                // setParameterMap, so this code never writes into the map getParameterMap
                // returned, and key order is kept.
                SpiceSimulation flagSimulation = (SpiceSimulation)part;
                Map<String, Quantity>
                    modifiableFlagMap =
                    new LinkedHashMap<>(flagSimulation.getParameterMap());
                modifiableFlagMap.put(name,
                    new Quantity(object.enabled ? 1.0 : 0.0, "flag"));
                flagSimulation.setParameterMap(modifiableFlagMap);
              }
            };
          else
            parameterProperty = new ComponentProperty(name, unit,
                defaultingCurrentValue, description) {
              @Override
              public Quantity getValue(Part part) {
                Quantity quantity =
                    ((SpiceSimulation)part).getParameterMap().get(name);
                // A parameter missing from the map reads as NaN with an empty unit, not null.
                return quantity == null ? new Quantity(Double.NaN, "") : quantity;
              }

              @Override
              public void setValue(Part part,
                                   Quantity object) {
                SpiceSimulation valueSimulation = (SpiceSimulation)part;
                Map<String, Quantity>
                        modifiableParameterMap =
                        new LinkedHashMap<>(valueSimulation.getParameterMap());
                modifiableParameterMap.put(name, object);
                valueSimulation.setParameterMap(modifiableParameterMap);
              }
            };
          properties.put(parameterProperty.key, parameterProperty);
        }
      }
      // Closes the directive section whatever the directive kind.
      register(SpiceSimulation.sectionSeparator3);
    }
    // Everything from here on is registered regardless of directive, after the simulation adds its
    // own descriptors.
    simulation.addDescriptors(this);
    // This runs before hasUnits is set below, so a build that starts with hasUnits false does not
    // add the units property here.
    if (simulation.hasUnits && simulation.isEnabled())
      register(SpiceSimulation.parameterUnitsProperty);
    register(SpiceSimulation.widthProperty);
    register(SpiceSimulation.textSizeProperty);
    register(SpiceSimulation.horizontalAlignmentProperty);
    register(SpiceSimulation.verticalAlignmentProperty);
    Part.addStandardProperties(this);
    // Every later build of this simulation filters by its state.
    simulation.hasUnits = true;
  }
}
