/*
 * Describes a circuit source's settings as named, editable properties. Each property is a small
 * object that reads or writes one field of the element passed to it, casting that element to
 * SourceElement. The choice properties keep the raw text and map it to an enum that addDescriptors
 * and the Value summary then act on. addDescriptors registers every property on its first call,
 * then only those that fit the current mode, time dependence, noise type and data-file options.
 * The Value property builds a one-line summary of the settings for whichever mode is active.
 */
package circuit.element;

import app.tasks.TextUtil;

import app.automaton.VoltageCurrentSource;
import app.automaton.WaveGenerator;
import app.sim.element.BuzzerElement;
import app.expr.Expression;
import app.expr.ExpressionParser;
import app.expr.NumberLiteral;
import app.expr.ParseException;
import app.expr.Tokenizer;
import sim.state.ErrorReporter;
import sim.state.ParsedValue;
import sim.state.SpiceNetlistParser;
import app.util.ArrayUtils;
import app.util.PreconditionUtils;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply getUnit2, which sets the unit on the per-instance properties, and
 * isSingleEnded, which decides whether amplitude is offered in several modes.
 */
public abstract class SourceElement extends ActiveElementBase {
  /**
   * Holds free text rather than a fixed list. It is registered only for PWL with external data
   * enabled, and its display text becomes the Value summary in that case.
   */
  public static ChoiceParam fileNameProperty = new TextProperty("FileName", "data file name", "Select file containing external data") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fileNameText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      SourceElement inst = (SourceElement) ctx; inst.fileNameText = nval;
    }
  };
  /**
   * A read-only summary of the element's settings, chosen by mode. The numeric part of every
   * Quantity it builds is NaN, so callers get text only. BEHAVIORAL_SOURCE is the exception and
   * returns the equation itself.
   */
  public static ComponentProperty valueProperty3 = new ComponentProperty("Value", "", "value") {
    @Override
    public Quantity getValue(Part ctx) {
      // The checks run before the switch, so a missing mode, circuit or phase shift fails here
      // even for modes that never read that field.
      PreconditionUtils.checkArgument(ctx != null); SourceElement inst = (SourceElement) ctx;

      PreconditionUtils.checkState(inst.mode != null); PreconditionUtils.checkInitialized(inst.circuit != null);
      PreconditionUtils.checkSet(inst.phaseShift != null); switch (inst.mode) {
        // An independent source with PWL and external data shows the file name. Every other time
        // dependence shows the raw time-dependence text, which is passed as both strings.
        case INDEPENDENT_SOURCE:
          ArrayUtils.assertCondition(inst.externalData != null); ArrayUtils.assertState(inst.fileNameText != null);
          if (inst.timeDependence == VoltageCurrentSource.WaveformType.PWL && inst.externalData.enabled) { String text = inst.fileNameText.displayText; return new Quantity(text, text, new NumberLiteral(Double.NaN), Double.NaN, ""); }
          else {
            ArrayUtils.assertFlag(inst.timeDependenceText != null);

            return new Quantity(inst.getTimeDependenceText(), inst.getTimeDependenceName(), new NumberLiteral(Double.NaN), Double.NaN, "");
          }
        // Starts from the frequency's display text. A phase of 0 leaves it as it is, while a phase
        // such as 90 is SI-formatted with a degree sign and appended after a space.
        case FUNCTION_GENERATOR: {
          ArrayUtils.assertTrue(frequencyProperty != null); String text = frequencyProperty.getValue(ctx).displayText;
          if (inst.phaseShift.numericValue != 0) { text = PaintUtil.joinWith(text, " ").append(TextUtil.formatSi(inst.phaseShift.numericValue, 4, "°")).toString(); }

          return new Quantity("", text, new NumberLiteral(Double.NaN), Double.NaN, "");
        }
        // The circuit must be either a VoltageCurrentSource or a BuzzerElement. Any other type
        // fails the BuzzerElement cast with a ClassCastException.
        case SWEEP_GENERATOR: {
          if (inst.circuit instanceof VoltageCurrentSource) {
            PreconditionUtils.checkValid(((VoltageCurrentSource) inst.circuit).functionGenerator != null);
          } else {
            PreconditionUtils.checkOwned(((BuzzerElement) inst.circuit).innerModel != null);
            PreconditionUtils.checkPresent(((BuzzerElement) inst.circuit).innerModel.functionGenerator != null);
          }
          // Reads the live output of the function generator, taken from the source itself or from
          // the buzzer's inner model, and formats it in Hz to four significant digits. The phase
          // is appended the same way as in the function-generator case.
          String freqStr = TextUtil.formatSi((inst.circuit instanceof VoltageCurrentSource ? (VoltageCurrentSource) inst.circuit : ((BuzzerElement) inst.circuit).innerModel).functionGenerator.output, 4, "Hz");
          if (inst.phaseShift.numericValue != 0) {
            freqStr = PaintUtil.joinWith(freqStr, " ").append(TextUtil.formatSi(inst.phaseShift.numericValue, 4, "°")).toString();
          } return new Quantity("", freqStr, new NumberLiteral(Double.NaN), Double.NaN, "");
        }
        // Returns the stored equation object itself, not a new Quantity, so its numeric value is
        // passed through unchanged.
        case BEHAVIORAL_SOURCE: return inst.equation;
      }

      // Reached only when mode is an enum constant that none of the cases above handles, because a
      // null mode was already rejected.
      PreconditionUtils.fail(false); throw new AssertionError();
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {

    }
  };
  /**
   * Shared by the function-generator branch of addDescriptors, the SIN branch, and the
   * function-generator line of the Value summary.
   */
  public static ComponentProperty frequencyProperty = new ComponentProperty("Frequency", "Hz", 1000.) {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.frequency;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.frequency = nval;
    }
  };
  /**
   * Each Quantity field is written only through its matching property object. It stays null until
   * the property layer sets it.
   */
  public Quantity equation; public Quantity noiseAmplitude; public Quantity timeStep; public Quantity nAlpha; public Quantity oneOverFAmplitude; public Quantity rtsAmplitude;
  public Quantity rtsCaptureTime; public Quantity rtsEmissionTime; public StringAttributeValue noiseTypeText; public Quantity frequency; public VoltageCurrentSource.RandomType noiseKind;
  public Quantity dutyCycle; public Quantity voltageStepDuration; public Quantity randomDelay; public StringAttributeValue modeText; public VoltageCurrentSource.SourceKind mode;
  public Quantity range; public Quantity standardDeviation; public StringAttributeValue waveformText; public WaveGenerator.Waveform waveform; public Quantity mean;
  public StringAttributeValue sweepDirectionText; public Quantity lambda; public WaveGenerator.SweepDirection sweepDirection; public BooleanValue logarithmicSweep; public Quantity lowFrequency;
  public Quantity highFrequency; public Quantity sweepDuration; public Quantity phaseShift; public Quantity delay; public Quantity dampingFactor; public StringAttributeValue timeDependenceText;
  /**
   * The enum fields timeDependence, mode, waveform, sweepDirection, noiseKind and fileType follow
   * their text fields. They change only when the text matches a known option, so unknown text
   * leaves the previous enum value in place.
   */
  public VoltageCurrentSource.WaveformType timeDependence; public Quantity dcOffset; public Quantity amplitude; public BooleanValue externalData; public StringAttributeValue fileTypeText;
  /**
   * The initialized flag is false until addDescriptors has run once. While it is false, every
   * condition in that method is true, so all properties get registered.
   */
  public Quantity repeatStartTime; public int fileChannelNumber; public boolean initialized; public FileType fileType; public StringAttributeValue fileNameText; public Quantity fileSamplingRate;
  public BooleanValue repeat; public Quantity initialValue; public Quantity pulsedValue; public Quantity riseTime; public Quantity fallTime; public Quantity onTime; public Quantity period;
  public Quantity riseDelayTime; public Quantity riseTimeConstant; public Quantity fallDelayTime; public Quantity fallTimeConstant; public Quantity modulationIndex; public Quantity carrierFrequency;
  public Quantity signalFrequency; public StringAttributeValue dataText; public List<Quantity> dataPoints;
  /**
   * The static block after this declaration limits the duty cycle to 0–100. It must come after the
   * field so the property exists when the block runs, because static initializers run in textual
   * order.
   */
  public static ComponentProperty dutyCycleProperty = new ComponentProperty("DutyCycle", "%", "50") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.dutyCycle;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.dutyCycle = nval;
    }
  };
  static { dutyCycleProperty.minimum = 0; dutyCycleProperty.maximum = 100; dutyCycleProperty.limited = true; }
  /**
   * Setting the mode always stores the text. For example, "function_generator" is upper-cased with
   * the English locale and matched to FUNCTION_GENERATOR, while text that matches no case keeps
   * the old mode.
   */
  public static ChoiceParam modeProperty = new ChoiceParam("Mode", "independent_source", "mode") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.modeText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // The English locale keeps the case conversion independent of the default locale. Under a
      // Turkish default locale, for instance, "i" would not upper-case to "I".
      VoltageCurrentSource.SourceKind kind = null; String text = nval.displayText; SourceElement inst = (SourceElement) ctx; inst.modeText = nval;
      switch (PaintUtil.toUpper(text, Locale.ENGLISH)) {
        case "INDEPENDENT_SOURCE": kind = VoltageCurrentSource.SourceKind.INDEPENDENT_SOURCE; break;
        case "FUNCTION_GENERATOR": kind = VoltageCurrentSource.SourceKind.FUNCTION_GENERATOR; break;
        case "SWEEP_GENERATOR": kind = VoltageCurrentSource.SourceKind.SWEEP_GENERATOR; break;
        case "BEHAVIORAL_SOURCE": kind = VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE; break;
      } if (kind != null) { inst.mode = kind; }
    }

    @Override
    public java.util.List<String> getOptions(Part ctx) { return Arrays.asList("behavioral_source", "function_generator", "sweep_generator", "independent_source"); }
  }; public static ChoiceParam waveformProperty = new ChoiceParam("Waveform", "sine", "waveform") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.waveformText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // Sets the waveform the same way as the mode. addDescriptors compares the result with SINE
      // to decide whether the duty cycle is offered.
      WaveGenerator.Waveform waveform = null; String text = nval.displayText; SourceElement inst = (SourceElement) ctx; inst.waveformText = nval;
      switch (PaintUtil.toUpper(text, Locale.ENGLISH)) {
        case "SINE": waveform = WaveGenerator.Waveform.SINE; break;
        case "SQUARE": waveform = WaveGenerator.Waveform.SQUARE; break;
        case "TRIANGLE": waveform = WaveGenerator.Waveform.TRIANGLE; break;
      } if (waveform != null) { inst.waveform = waveform; }
    }

    @Override
    public java.util.List<String> getOptions(Part ctx) { return Arrays.asList("sine", "square", "triangle"); }
  }; public static ChoiceParam sweepDirectionProperty = new ChoiceParam("SweepDirection", "up_down", "sweep direction") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.sweepDirectionText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // Accepts up, down and up_down. Any other text updates sweepDirectionText but leaves
      // sweepDirection unchanged.
      WaveGenerator.SweepDirection sdir = null; String text = nval.displayText; SourceElement inst = (SourceElement) ctx; inst.sweepDirectionText = nval;
      switch (PaintUtil.toUpper(text, Locale.ENGLISH)) {
        case "UP": sdir = WaveGenerator.SweepDirection.UP; break;
        case "DOWN": sdir = WaveGenerator.SweepDirection.DOWN; break;
        case "UP_DOWN": sdir = WaveGenerator.SweepDirection.UP_DOWN; break;
      } if (sdir != null) { inst.sweepDirection = sdir; }
    }

    @Override
    public java.util.List<String> getOptions(Part ctx) { return Arrays.asList("up", "down", "up_down"); }
  }; public static BooleanProperty logarithmicSweepProperty = new BooleanProperty("IsLogarithmicSweep",
      false, "false", "true", "is logarithmic sweep") {
    @Override
    public BooleanValue getFlag(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.logarithmicSweep;
    }

    @Override
    public void setFlag(Part ctx, BooleanValue nval) {
      SourceElement inst = (SourceElement) ctx; inst.logarithmicSweep = nval;
    }
  }; public static ComponentProperty lowFrequencyProperty = new ComponentProperty("LowFrequency", "Hz", "100") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.lowFrequency;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.lowFrequency = nval;
    }
  }; public static ComponentProperty highFrequencyProperty = new ComponentProperty("HighFrequency", "Hz", "4k") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.highFrequency;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.highFrequency = nval;
    }
  }; public static ComponentProperty sweepDurationProperty = new ComponentProperty("SweepDuration", "s", "1") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.sweepDuration;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.sweepDuration = nval;
    }
  }; public static ComponentProperty phaseShiftProperty = new ComponentProperty("PhaseShift", "°", "0") {
    // The phase read here is what the Value summary appends after the frequency. The static block
    // below this property limits it to −180 to 180 degrees.
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.phaseShift;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.phaseShift = nval;
    }
  };
  static { phaseShiftProperty.minimum = -180; phaseShiftProperty.maximum = 180; phaseShiftProperty.limited = true; }
  public static ComponentProperty delayProperty = new ComponentProperty("Delay", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.delay;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.delay = nval;
    }
  }; public static ComponentProperty dampingFactorProperty = new ComponentProperty("DampingFactor", "", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.dampingFactor;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.dampingFactor = nval;
    }
  }; public static ComponentProperty riseTimeProperty = new ComponentProperty("RiseTime", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.riseTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.riseTime = nval;
    }
  }; public static ComponentProperty fallTimeProperty = new ComponentProperty("FallTime", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fallTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.fallTime = nval;
    }
  }; public static ComponentProperty onTimeProperty = new ComponentProperty("OnTime", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.onTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.onTime = nval;
    }
  }; public static ComponentProperty periodProperty = new ComponentProperty("Period", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.period;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.period = nval;
    }
  };
  /**
   * Used by the PWL branch of addDescriptors to choose between the file properties and the inline
   * Data list. When it is on, the Value summary shows the file name.
   */
  public static BooleanProperty externalDataProperty = new BooleanProperty("ExternalData", false, "off", "on", "is external data") {
    @Override
    public BooleanValue getFlag(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.externalData;
    }

    @Override
    public void setFlag(Part ctx, BooleanValue nval) {
      SourceElement inst = (SourceElement) ctx; inst.externalData = nval;
    }
  }; public static ChoiceParam fileTypeProperty = new ChoiceParam("FileType", "csv", "file type") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fileTypeText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // Unlike the other choices, this uses String.toUpperCase directly and trims the result. "
      // wav " therefore still selects WAV, and addDescriptors then hides the sampling rate.
      FileType fileType = null; String text = nval.displayText; SourceElement inst = (SourceElement) ctx; inst.fileTypeText = nval;
      switch (text.toUpperCase(Locale.ENGLISH).trim()) {
        case "CSV": fileType = FileType.CSV; break;
        case "WAV": fileType = FileType.WAV; break;
      } if (fileType != null) { inst.fileType = fileType; }
    }

    @Override
    public java.util.List<String> getOptions(Part ctx) { return Arrays.asList("csv", "wav"); }
  }; public static IntegerParam fileChannelNumberProperty = new IntegerParam("FileChannelNumber", 0, "data file channel number") {
    // Holds a plain int rather than a Quantity. The static block below this property sets its
    // allowed range to 0–255 on the property object.
    @Override
    public int getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fileChannelNumber;
    }

    @Override
    public void setValue(Part ctx, int val) {
      // Throws NumberFormatException for negative values before the field is written, so a
      // rejected value leaves the old channel in place.
      if (val < 0) { throw new NumberFormatException(); } SourceElement inst = (SourceElement) ctx; inst.fileChannelNumber = val;
    }
  };
  static { fileChannelNumberProperty.minValue = 0; fileChannelNumberProperty.maxValue = 255; }
  /**
   * Registered only when the file type is not WAV, and on the first registration pass.
   */
  public static ComponentProperty fileSamplingRateProperty = new ComponentProperty("FileSamplingRate", "Hz", "1meg") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fileSamplingRate;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.fileSamplingRate = nval;
    }
  }; public static BooleanProperty repeatProperty = new BooleanProperty("Repeat", false, "off", "on", "is repeat") {
    @Override
    public BooleanValue getFlag(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.repeat;
    }

    @Override
    public void setFlag(Part ctx, BooleanValue nval) {
      SourceElement inst = (SourceElement) ctx; inst.repeat = nval;
    }
  }; public static ComponentProperty riseDelayTimeProperty = new ComponentProperty("RiseDelayTime", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.riseDelayTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.riseDelayTime = nval;
    }
  }; public static ComponentProperty riseTimeConstantProperty = new ComponentProperty("RiseTimeConstant", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.riseTimeConstant;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.riseTimeConstant = nval;
    }
  }; public static ComponentProperty fallDelayTimeProperty = new ComponentProperty("FallDelayTime", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fallDelayTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.fallDelayTime = nval;
    }
  }; public static ComponentProperty fallTimeConstantProperty = new ComponentProperty("FallTimeConstant", "s", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.fallTimeConstant;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.fallTimeConstant = nval;
    }
  }; public static ComponentProperty carrierFrequencyProperty = new ComponentProperty("CarrierFrequency", "Hz", "1meg") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.carrierFrequency;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.carrierFrequency = nval;
    }
  }; public static ComponentProperty signalFrequencyProperty = new ComponentProperty("SignalFrequency", "Hz", "1k") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.signalFrequency;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.signalFrequency = nval;
    }
  }; public static ComponentProperty modulationIndexProperty = new ComponentProperty("ModulationIndex", "", "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.modulationIndex;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.modulationIndex = nval;
    }
  }; public static ComponentProperty timeStepProperty = new ComponentProperty("nt", "s", "1n", "time step") {
    // Registered only in the TRNOISE branch, together with the other noise settings.
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.timeStep;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.timeStep = nval;
    }
  }; public static ComponentProperty nAlphaProperty = new ComponentProperty("Nalpha", "", "1", "1/f exponent") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.nAlpha;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.nAlpha = nval;
    }
  };

  public static ComponentProperty rtsCaptureTimeProperty = new ComponentProperty("Rtscapt", "s", "", "trap capture time") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.rtsCaptureTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.rtsCaptureTime = nval;
    }
  };
  public static ComponentProperty rtsEmissionTimeProperty = new ComponentProperty("Rtsemt", "s", "", "trap emission time") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.rtsEmissionTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.rtsEmissionTime = nval;
    }
  }; public static ComponentProperty voltageStepDurationProperty = new ComponentProperty("Ts", "s", "1n", "duration of individual voltage value") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.voltageStepDuration;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.voltageStepDuration = nval;
    }
  }; public static ComponentProperty randomDelayProperty = new ComponentProperty("Td", "s", "0", "delay before random voltage starts") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.randomDelay;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.randomDelay = nval;
    }
  };
  /**
   * Offered only for the POISSON noise type of TRRANDOM.
   */
  public static ComponentProperty lambdaProperty = new ComponentProperty("Lambda", "", "1") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.lambda;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.lambda = nval;
    }
  }; public static ChoiceParam noiseTypeProperty = new ChoiceParam("NoiseType", "GAUSSIAN", "Noise type") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.noiseTypeText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // Accepts four noise types. In the TRRANDOM branch, the chosen kind decides which of range,
      // standard deviation, mean, lambda and dcOffset are registered.
      VoltageCurrentSource.RandomType kind = null; String text = nval.displayText; SourceElement inst = (SourceElement) ctx; inst.noiseTypeText = nval;
      switch (PaintUtil.toUpper(text, Locale.ENGLISH)) {
        case "GAUSSIAN": kind = VoltageCurrentSource.RandomType.GAUSSIAN; break;
        case "POISSON": kind = VoltageCurrentSource.RandomType.POISSON; break;
        case "EXPONENTIAL": kind = VoltageCurrentSource.RandomType.EXPONENTIAL; break;
        case "UNIFORM": kind = VoltageCurrentSource.RandomType.UNIFORM; break;
      } if (kind != null) { inst.noiseKind = kind; }
    }

    @Override
    public java.util.List<String> getOptions(Part ctx) { return Arrays.asList("uniform", "gaussian", "exponential", "poisson"); }
  };
  /**
   * Covers nine time dependences. Each one unlocks its own group of properties in the
   * INDEPENDENT_SOURCE branch of addDescriptors, and PWL also changes the Value summary.
   */
  public static ChoiceParam timeDependenceProperty = new ChoiceParam("TimeDependence", "DC", "time dependence") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.timeDependenceText;
    }

    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // As with the other choices, unrecognized text is kept in timeDependenceText, which the
      // Value summary shows, but leaves timeDependence unchanged.
      VoltageCurrentSource.WaveformType type = null; String text = nval.displayText; SourceElement inst = (SourceElement) ctx; inst.timeDependenceText = nval;
      switch (PaintUtil.toUpper(text, Locale.ENGLISH)) {
        case "AM": type = VoltageCurrentSource.WaveformType.AM; break;
        case "DC": type = VoltageCurrentSource.WaveformType.DC; break;
        case "EXP": type = VoltageCurrentSource.WaveformType.EXP; break;
        case "PULSE": type = VoltageCurrentSource.WaveformType.PULSE; break;
        case "PWL": type = VoltageCurrentSource.WaveformType.PWL; break;
        case "SFFM": type = VoltageCurrentSource.WaveformType.SFFM; break;
        case "SIN": type = VoltageCurrentSource.WaveformType.SIN; break;
        case "TRNOISE": type = VoltageCurrentSource.WaveformType.TRNOISE; break;
        case "TRRANDOM": type = VoltageCurrentSource.WaveformType.TRRANDOM; break;
      } if (type != null) { inst.timeDependence = type; }
    }

    @Override
    public java.util.List<String> getOptions(Part ctx) { return Arrays.asList("am", "dc", "exp", "pulse", "pwl", "sffm", "sin", "trnoise",
        "trrandom"); }
  }; public static ComponentProperty repeatStartTimeProperty = new ComponentProperty("RepeatStartTime", "s", 0., "repeat start time") {
    // Registered only on the first pass, or for PWL when external data is off and repeat is on.
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.repeatStartTime;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.repeatStartTime = nval;
    }
  };

  /**
   * Returns the raw text of the time-dependence choice, not the display text. The Value summary
   * uses it for every independent source that is not file-backed PWL.
   */
  public String getTimeDependenceText() {
    return timeDependenceText.text;
  }

  /**
   * Returns the same raw text as getTimeDependenceText.
   */
  public String getTimeDependenceName() {
    return timeDependenceText.text;
  }

  // On the first call every property is registered; afterwards only those that apply to the current settings.
  @Override
  public void addDescriptors(PropertyRegistry node) {
    // The local SINE serves only as the comparison value for the duty-cycle checks below. The duty
    // cycle is offered only when the chosen waveform is not SINE. The base class registers its own
    // properties first, and mode is always registered.
    WaveGenerator.Waveform waveform = WaveGenerator.Waveform.SINE; super.addDescriptors(node);
    // The function-generator and sweep-generator branches both register waveform, phase, duty
    // cycle and dcOffset. On the first pass these properties are passed to register more than
    // once.
    node.register(modeProperty); if (!initialized || mode == VoltageCurrentSource.SourceKind.FUNCTION_GENERATOR) {
      node.register(waveformProperty); if (!isSingleEnded()) { node.register(amplitudeProperty); } node.register(frequencyProperty);
      // After the first pass, a sine waveform hides the duty cycle and a square or triangle
      // waveform shows it.
      node.register(phaseShiftProperty); if (!initialized || this.waveform != waveform) { node.register(dutyCycleProperty); }

      node.register(dcOffsetProperty);
    } if (!initialized || mode == VoltageCurrentSource.SourceKind.SWEEP_GENERATOR) {
      node.register(waveformProperty); if (!isSingleEnded()) { node.register(amplitudeProperty); } node.register(sweepDirectionProperty);
      node.register(logarithmicSweepProperty); node.register(lowFrequencyProperty); node.register(highFrequencyProperty); node.register(
          sweepDurationProperty); node.register(phaseShiftProperty); if (!initialized || this.waveform != waveform) { node.register(dutyCycleProperty); }

      node.register(dcOffsetProperty);
    } if (!initialized || mode == VoltageCurrentSource.SourceKind.BEHAVIORAL_SOURCE) { node.register(equationProperty); }
    // Everything inside this branch also depends on timeDependence. On the first pass every
    // time-dependence group is registered; afterwards only the group for the stored type.
    if (!initialized || mode == VoltageCurrentSource.SourceKind.INDEPENDENT_SOURCE) {
      // EXP and PULSE share the initial and pulsed values. The two groups differ in their timing
      // properties: EXP has rise and fall delays with time constants, while PULSE has delay, rise,
      // fall, on time and period.
      node.register(timeDependenceProperty); if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.EXP) {
        node.register(initialValueProperty); node.register(pulsedValueProperty); node.register(riseDelayTimeProperty); node.register(
            riseTimeConstantProperty); node.register(fallDelayTimeProperty); node.register(fallTimeConstantProperty);
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.PULSE) {
        node.register(initialValueProperty); node.register(pulsedValueProperty); node.register(delayProperty); node.register(riseTimeProperty);
        node.register(fallTimeProperty); node.register(onTimeProperty); node.register(periodProperty);
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.PWL) {
        // With external data on, PWL offers the file type, name and channel, plus a sampling rate
        // unless the file is WAV. With it off, PWL offers the inline Data list. Delay and repeat
        // are offered in both cases.
        node.register(externalDataProperty); if (!initialized || externalData.enabled) {
          node.register(fileTypeProperty); node.register(fileNameProperty); node.

              register(fileChannelNumberProperty); if (!initialized || fileType != FileType.WAV) { node.register(fileSamplingRateProperty); }
        } if (!initialized || !externalData.enabled) { node.register(dataProperty); } node.register(delayProperty); node.register(repeatProperty);
        // The && binds tighter than ||, so after the first pass the start time appears only when
        // external data is off and repeat is on.
        if (!initialized || !externalData.enabled && repeat.enabled) { node.register(repeatStartTimeProperty); }
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.SFFM) {
        // Like the function-generator and SIN branches, SFFM hides amplitude for single-ended
        // sources. The AM branch below registers amplitude unconditionally.
        node.register(dcOffsetProperty); if (!isSingleEnded()) { node.register(amplitudeProperty); } node.register(carrierFrequencyProperty);
        node.register(modulationIndexProperty); node.register(signalFrequencyProperty);
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.AM) {
        node.register(amplitudeProperty); node.register(dcOffsetProperty); node.register(signalFrequencyProperty); node.

            register(carrierFrequencyProperty); node.register(delayProperty);
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.TRNOISE) {
        // TRNOISE registers its seven noise settings with no further conditions.
        node.register(noiseAmplitudeProperty); node.register(timeStepProperty); node.register(nAlphaProperty);
        node.register(oneOverFAmplitudeProperty); node.register(rtsAmplitudeProperty); node.

            register(rtsCaptureTimeProperty); node.register(rtsEmissionTimeProperty);
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.TRRANDOM) {
        // TRRANDOM always offers step duration, delay and noise type. The noise kind then adds
        // range and offset for UNIFORM, deviation and mean for GAUSSIAN, mean and offset for
        // EXPONENTIAL, and lambda and offset for POISSON.
        node.register(voltageStepDurationProperty); node.register(randomDelayProperty); node.register(noiseTypeProperty); if (!initialized
            || noiseKind == VoltageCurrentSource.RandomType.UNIFORM) { node.register(rangeProperty); node.

            register(dcOffsetProperty); } if (!initialized || noiseKind == VoltageCurrentSource.RandomType.GAUSSIAN) {
          node.register(standardDeviationProperty); node.

              register(meanProperty);
        } if (!initialized || noiseKind == VoltageCurrentSource.RandomType.EXPONENTIAL) { node.register(meanProperty); node.register(dcOffsetProperty); }
        // POISSON and UNIFORM both add dcOffset, which on the first pass is registered again.
        if (!initialized || noiseKind == VoltageCurrentSource.RandomType.POISSON) { node.register(lambdaProperty); node.register(dcOffsetProperty); }
      } if (!initialized || timeDependence == VoltageCurrentSource.WaveformType.SIN) {
        // SIN reuses the shared frequencyProperty and adds damping, and shows amplitude only when
        // the source is not single-ended. The initialized flag is set only after every branch has
        // run.
        node.register(dcOffsetProperty); if (!isSingleEnded()) { node.register(amplitudeProperty); } node.register(frequencyProperty);
        node.register(delayProperty); node.register(dampingFactorProperty);
      }
    } initialized = true;
  }

  /**
   * Called from instance field initializers while this class's constructor is still running,
   * before any subclass field initializer has run. It must therefore not depend on subclass
   * instance fields.
   */
  public abstract String getUnit2();

  /**
   * This and the other properties that use getUnit2 are instance fields, not static ones. Their
   * unit comes from an instance method, so each element gets its own property objects.
   */
  public ComponentProperty amplitudeProperty = new ComponentProperty("Amplitude", getUnit2(), 2.5) {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.amplitude;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.amplitude = nval;
    }
  }; public ComponentProperty initialValueProperty = new ComponentProperty("InitialValue", getUnit2(), "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.initialValue;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.initialValue = nval;
    }
  }; public ComponentProperty pulsedValueProperty = new ComponentProperty("PulsedValue", getUnit2(), "0") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.pulsedValue;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.pulsedValue = nval;
    }
  };

  /**
   * Exposes the shared static mode property so callers can look it up without an instance.
   */
  public static ChoiceParam getModeProperty() {
    return modeProperty;
  }

  /**
   * Despite the name, returns this element's equationProperty object rather than the equation
   * value.
   */
  public ComponentProperty getEquation() {
    return equationProperty;
  }

  /**
   * Null until the mode property has been set with recognized text.
   */
  public VoltageCurrentSource.SourceKind getMode() {
    return mode;
  }

  /**
   * When true, addDescriptors omits amplitude in the function-generator, sweep-generator, SFFM and
   * SIN groups.
   */
  public abstract boolean isSingleEnded();

  /**
   * Points the element's main value at the read-only summary property.
   */
  @Override
  public ElementProperty valueProperty() {
    return valueProperty3;
  }

  /**
   * Registered only for PWL when external data is off. It stores the raw text and also rebuilds
   * dataPoints, the parsed list of values.
   */
  public ChoiceParam dataProperty = new ChoiceParam("Data", "", "data") {
    @Override
    public StringAttributeValue getValueObject(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.dataText;
    }

    // Parses the point list; values that are not plain numbers keep the numeric value previously stored at that index.
    @Override
    public void setValueObject(Part ctx, StringAttributeValue nval) {
      // The raw text is saved before parsing, so it is kept even when parsing fails. The new list
      // replaces dataPoints only at the end, after the catch, so points parsed before an error are
      // still stored.
      SourceElement inst = (SourceElement) ctx; inst.dataText = nval; List<Quantity> dataPoints = new ArrayList<>(); String text =
          nval.text; Tokenizer tokens = new Tokenizer(text, Tokenizer.ParseMode.NOT_IN_EXPRESSION); int index = 0; try {
        // Parsing continues while the next token is a number or one of "+", "-" or "{". After the
        // loop, a successful tokens.accept() call throws a ParseException for the whole text.
        while (tokens.isNumber() || tokens.accept("+", "-", "{")) {
          // Parses each value with the NGSPICE dialect, keeping both its source text and its
          // expression.
          ParsedValue pv = SpiceNetlistParser.parseValue(tokens, ExpressionParser.Dialect.NGSPICE, false);
          Expression expr = pv.expression; String text1 = pv.text;
          // A plain number uses its literal value. A non-literal reuses the old numeric value at
          // the same index, or NaN past the end of the old list. Example: with old points [1, 2],
          // the text "3 {x}" gives [3, 2].
          Quantity value = new Quantity(text1, expr.getText(), pv.expression,
              expr instanceof NumberLiteral ? ((NumberLiteral) expr).value
                  : (index < SourceElement.this.dataPoints.size() ? SourceElement.this.dataPoints.get(index).numericValue : Double.NaN), getUnit2());
          // The index advances only after a value is added, so it always matches the position in
          // both the new and the old list.
          dataPoints.add(value); index++;
        } if (tokens.accept()) { throw new ParseException(text + " - Double expression expected"); }
      } catch (ParseException e) { SimulatorService sim = SimulatorService.instance; sim.handler.post(new ErrorReporter(inst.getLabel(), e)); } inst.dataPoints = dataPoints;
    }
  }; public ComponentProperty noiseAmplitudeProperty = new ComponentProperty("Na", getUnit2(), "1u", "rms noise amplitude") {
    // Registered only in the TRNOISE branch, with the unit from getUnit2.
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.noiseAmplitude;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.noiseAmplitude = nval;
    }
  }; public ComponentProperty oneOverFAmplitudeProperty = new ComponentProperty("Namp", getUnit2(), "1u", "amplitude (1/f)") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.oneOverFAmplitude;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.oneOverFAmplitude = nval;
    }
  }; public ComponentProperty rtsAmplitudeProperty = new ComponentProperty("Rtsam", getUnit2(), "", "amplitude") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.rtsAmplitude;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.rtsAmplitude = nval;
    }
  }; public ComponentProperty meanProperty = new ComponentProperty("Mean", getUnit2(), "0", "mean") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.mean;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.mean = nval;
    }
  }; public ComponentProperty standardDeviationProperty = new ComponentProperty("StandardDeviation", getUnit2(), "1", "standard deviation") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.standardDeviation;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.standardDeviation = nval;
    }
  }; public ComponentProperty rangeProperty = new ComponentProperty("Range", getUnit2(), "1", "range") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.range;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.range = nval;
    }
  }; public ComponentProperty dcOffsetProperty = new ComponentProperty("DcOffset", getUnit2(), 2.5, "DC offset") {
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.dcOffset;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.dcOffset = nval;
    }
  }; public ComponentProperty equationProperty = new ComponentProperty("Equation", getUnit2(), "5") {
    // Returned directly, as the same object, by the Value summary in BEHAVIORAL_SOURCE mode, and
    // registered only in that mode after the first pass.
    @Override
    public Quantity getValue(Part ctx) {
      SourceElement inst = (SourceElement) ctx; return inst.equation;
    }

    @Override
    public void setValue(Part ctx, Quantity nval) {
      SourceElement inst = (SourceElement) ctx; inst.equation = nval;
    }
  };

  /**
   * Selected by fileTypeProperty. WAV hides the sampling rate and CSV shows it.
   */
  public enum FileType {
    CSV, WAV
  }

  /**
   * The field initializers of this class, including every call to getUnit2, run after super(true)
   * returns and before the subclass constructor body runs.
   */
  public SourceElement() {
    super(true);
  }
}
