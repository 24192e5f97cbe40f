/*
 * Drives a two-terminal voltage or current source element in a circuit simulator. It turns stored
 * source parameters into an output value at each simulation step, or into a SPICE netlist line.
 * loadParameters copies the settings from the editor node through loadParams and rebuilds the
 * internal sub-elements: terminal node, optional series resistor and controlled source. start
 * picks the waveform for the run and can turn pulses, AM, random sources and locally run
 * generators into a repeating or sampled PWL. setRange rewinds the time state and computes the
 * value at time zero, step computes a tentative output for each step and onEvent commits it.
 * Sampled streams feed a sliding three-point window through nextPwlValue, and stop closes the
 * stream and clears the per-run state.
 */
package app.automaton;

import app.sim.controlled.BehavioralSource;
import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import app.circuit.element2.Resistor;
import circuit.element.IndependentSource;
import circuit.element.Quantity;
import circuit.element.SourceElement;
import circuit.element.VoltageSource2;
import circuit.element.VoltageSourceModel;
import app.expr.EvalException;
import app.expr.Expression;
import app.matrix.Complex;
import com.taldavan.circuitsafari.SimulatorService;
import app.util.PreconditionUtils;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds two sets of values side by side: the configured parameters (sourceKind, waveformType and
 * their fields) and the per-run copies that start derives (effectiveKind, activeWaveform,
 * sampleRate, delayTime, pwlRepeat). Because of this, a run can rewrite its waveform without
 * losing the stored settings.
 */
public class VoltageCurrentSource extends PhasorElement implements EventElement, NetworkPort, InitElement, Steppable, Evaluable, ElementModel, PinNameProvider {
    /**
     * Picks which branch of loadParams, start, step and getSourceName applies; of these kinds,
     * only INDEPENDENT_SOURCE reads the WaveformType fields.
     */
    public static enum SourceKind {
        INDEPENDENT_SOURCE, FUNCTION_GENERATOR, SWEEP_GENERATOR, BEHAVIORAL_SOURCE
    }

    /**
     * Each value other than DC selects the transient keyword that getSourceName writes after the
     * DC and AC values.
     */
    public static enum WaveformType {
        DC, SIN, PULSE, EXP, PWL, SFFM, AM, TRNOISE, TRRANDOM
    }

    /**
     * randomTypeCode maps these constants, in declaration order, to the codes 1 to 4 written in
     * the TRRANDOM netlist line.
     */
    public static enum RandomType {
        UNIFORM, GAUSSIAN, EXPONENTIAL, POISSON
    }

    /**
     * sourceKind is the kind configured by loadParams. effectiveKind is the kind the run uses, and
     * start switches it to INDEPENDENT_SOURCE when it samples a function or sweep generator into a
     * PWL.
     */
    public SourceKind sourceKind = SourceKind.INDEPENDENT_SOURCE;
    public SourceKind effectiveKind = SourceKind.INDEPENDENT_SOURCE;
    // DC and AC values
    public double dcValue;
    /**
     * AC magnitude and phase. start passes them to the current source or the terminal node only
     * when the run is not an independent source, or when its active waveform is DC.
     */
    public double acMagnitude;
    public double acPhase;
    // Source mode
    public WaveformType waveformType = WaveformType.DC;
    public WaveformType activeWaveform = WaveformType.DC;

    /**
     * Maps a random type to the numeric code written by getSourceName, for example GAUSSIAN to 2;
     * a null argument fails in the switch with a NullPointerException.
     */
    public static int randomTypeCode(RandomType t) {
        switch (t) {
            case UNIFORM: return 1;
            case GAUSSIAN: return 2;
            case EXPONENTIAL: return 3;
            case POISSON: return 4;
            default: throw new AssertionError();
        }
    }

    /**
     * TRRANDOM parameters. start uses 1/randomDuration as the sample rate and randomTimeScale as
     * the delay before sampling begins.
     */
    public RandomType randomType;
    public double randomDuration, randomTimeScale;
    public double gaussianMean, gaussianStdDev;
    public double poissonLambda;
    public double uniformRange;

    /**
     * TRNOISE parameters; they are only written into the netlist, and getSourceName leaves out any
     * rts value that is NaN.
     */
    public double noiseDcValue, noiseRmsValue, noiseExponent, noiseAlpha;
    public double rtsAmplitude, rtsCaptureTime, rtsEmissionTime;
    /**
     * Sample clock for streamed PWL data. nextPwlValue sets lastSampleTime to the time of the
     * value it returns and moves nextSampleTime on by 1/sampleRate; lastValue2 is the last value
     * read.
     */
    public double nextSampleTime, lastSampleTime, lastValue2;

    /**
     * PULSE and EXP share these levels: pulseV1 is the initial level and pulseV2 the pulsed level.
     */
    public double pulseV1, pulseV2;
    /**
     * As loadParams assigns them, pulseTime1 is the rise time, pulseTime2 the fall time and
     * pulseTime3 the on time.
     */
    public double pulseTime1, pulseTime2, pulseTime3, pulsePeriod;

    /**
     * EXP timing: expRise and expFallDelay are absolute times in the run, and expRiseTau and
     * expTau2 are the time constants that step divides by.
     */
    public double expRise, expRiseTau, expFallDelay, expTau2;

    /**
     * sinAmplitude is not set by loadParams; setTimeScale sets it from the amplitude parameter.
     */
    public double sinOffset, sinAmplitude, sinFreq, sinDamping;
    public double sffmCarrierFreq, sffmModIndex, sffmModFreq;

    /**
     * Configured delay. start copies it into delayTime, and some modes then replace delayTime with
     * 0 or with randomTimeScale.
     */
    public double configuredDelay;

    /**
     * Configured time/value pairs, always even in length; pwlData is null for file sources.
     */
    public double[] pwlData;
    /**
     * Time of the point where a repeating PWL restarts. start requires it to equal one point time
     * exactly.
     */
    public double pwlRepeatTime;
    /**
     * Working points that step reads. start either rebuilds them from pwlData or from a pulse, or
     * leaves them for the sampler, which rewrites them in place.
     */
    public double[] pwlPoints = new double[0];
    /**
     * periodicPwl is the configured repeat flag and pwlRepeat is its run copy, which start also
     * sets for pulses. pwlRepeatIndex is the even array index of the restart point.
     */
    public boolean periodicPwl;
    public boolean pwlRepeat;
    public int pwlRepeatIndex;

    /**
     * For files other than WAV, this holds the file sampling rate, and start copies it into
     * sampleRate. A WAV reader supplies its own rate in checkLocalState instead.
     */
    public double initialValue;
    public SourceElement.FileType fileFormat;
    public String fileName;
    public int fileChannel;
    public boolean fileBacked;

    // Steppability
    public double stepTimeBase;
    /**
     * pwlNextValue, pwlPrevPoint and pwlNextIndex are the tentative search results of step.
     * onEvent copies them into pwlPrevValue, pwlPrevTime and pwlIndex, so a repeated step starts
     * again from the last committed point.
     */
    public double pwlNextValue;
    public double pwlPrevTime;
    public double pwlPrevValue;
    public int pwlIndex;
    public double pwlPrevPoint;
    public int pwlNextIndex;

    /**
     * Set for sampled TRRANDOM runs. step then holds each sample flat instead of interpolating
     * towards the next one.
     */
    public boolean generatorSource;
    /**
     * Behavioral expression, built by applyFunctions, which is also passed the dependencies list.
     */
    public Expression expressionEvaluator;
    /**
     * Series resistance of a voltage source. Exactly zero means there is no resistor sub-element
     * and no extra netlist line.
     */
    public double seriesResistance;
    /**
     * Counted like the TALDAVAN engine type in most of the engine checks in start and step.
     */
    public boolean externalSimulator;

    /**
     * functionGenerator drives FUNCTION_GENERATOR and SWEEP_GENERATOR runs, and oscillator feeds
     * the sampled AM stream. loadParams sets their offset and delay, and setTimeScale sets their
     * amplitude.
     */
    public WaveGenerator functionGenerator = new WaveGenerator();
    public Generator oscillator = new Generator();
    /**
     * Sample stream for file PWLs and for the modes that start turns into sampled PWLs; when it is
     * null, pwlPoints is read as it stands.
     */
    public SignalStream waveReader;
    /**
     * True once the run's waveform data is ready; step computes nothing before that, and stop
     * clears it.
     */
    public boolean initialized;
    /**
     * Values read from the stream, kept only while repeating so they can be replayed after the
     * stream ends; pwlIterator walks them during a replay.
     */
    public List<Double> recordedRows;
    public ListIterator<Double> pwlIterator;
    /**
     * Behavioral sub-element. controlledSourceNew is the current source used in current mode, and
     * terminalNode receives the output level in voltage mode.
     */
    public BehavioralSource controlledSource;
    public boolean endOfFile;
    public boolean isTaldavanSource;
    public CurrentSource controlledSourceNew;
    public TerminalNode terminalNode;

    /**
     * Set by step after it has computed tentative state, so that onEvent knows there is something
     * to commit.
     */
    public boolean stepPending;
    /**
     * True when pwlPoints is a sliding window filled from waveReader rather than a complete PWL.
     */
    public boolean generatorSampled;

    public Resistor seriesResistor;

    /**
     * Run copy of the sample rate; samples are 1/sampleRate seconds apart.
     */
    public double sampleRate;
    public double delayTime;
    /**
     * Cached from sourceKind by loadParameters; rebuildElements and step branch on it.
     */
    public boolean isBehavioral;
    public double outputValue;
    public double stepLength;
    /**
     * hasError and errorMessage hold a file-open failure from start. errorText holds an
     * expression-preparation failure from loadParameters.
     */
    public boolean hasError;
    public String errorMessage;
    public String errorText;

    /**
     * Override set by setValue for analog sources. While stepRequested is set, step outputs
     * stepValue instead of the waveform, and getSourceName writes it as the DC value.
     */
    public double stepValue;
    public boolean stepRequested;
    public List<CircuitElement> dependencies;

    @Override
    public Object clone() {
        // Sub-element fields are re-pointed by position. Each one is found by its index in
        // this.children and taken from the same index in copy.children.
        VoltageCurrentSource copy = (VoltageCurrentSource) super.clone();
        for (int i = 0; i < children.length; i++) {
            if (children[i] == terminalNode) {
                copy.terminalNode = (TerminalNode) copy.children[i];
            }
            if (children[i] == controlledSourceNew) {
                copy.controlledSourceNew = (CurrentSource) copy.children[i];
            }
            if (children[i] == controlledSource) {
                copy.controlledSource = (BehavioralSource) copy.children[i];
            }
            if (children[i] == seriesResistor) {
                copy.seriesResistor = (Resistor) copy.children[i];
            }
        }
        // The copied controlled sources must point at the copied terminal node; otherwise they
        // would keep driving the original's node.
        if (copy.controlledSourceNew != null) {
            copy.controlledSourceNew.delegate = copy.terminalNode;
        }
        if (copy.controlledSource != null) {
            copy.controlledSource.auxNode = copy.terminalNode;
        }
        // pwlPoints is rewritten in place during sampling, and the generators keep phase and time
        // state. Each gets its own instance so the copy and the original do not share them.
        copy.pwlPoints = this.pwlPoints.clone();
        copy.functionGenerator = (WaveGenerator) this.functionGenerator.clone();
        copy.oscillator = (Generator) this.oscillator.clone();
        return copy;
    }

    /**
     * Copies one SourceElement's settings into the fields of its mode; fields of other modes keep
     * their earlier values. Offset, duty, delay, damping, waveform and phase are copied for every
     * mode before the switch, and dependencies starts as a new empty list on each load.
     */
    public void loadParams(SourceElement src) {
        this.dependencies = new ArrayList<>();
        this.sinOffset = src.dcOffset.numericValue;
        this.functionGenerator.offset = this.sinOffset;
        this.oscillator.offset = this.sinOffset;
        this.functionGenerator.dutyPercent = src.dutyCycle.numericValue;
        this.configuredDelay = src.delay.numericValue;
        this.oscillator.delay = this.configuredDelay;
        this.sinDamping = src.dampingFactor.numericValue;
        this.functionGenerator.waveform = src.waveform;
        this.functionGenerator.phaseOffset = src.phaseShift.numericValue;
        // An unknown kind raises UnsupportedOperationException, and an unknown waveform or random
        // type raises AssertionError.
        sourceKind = src.mode;
        switch (sourceKind) {
            case INDEPENDENT_SOURCE:
                waveformType = src.timeDependence;
                switch (waveformType) {
                    case DC:
                        break;
                    case SIN:
                        sinFreq = src.frequency.numericValue;
                        break;
                    case PULSE:
                        pulseV1 = src.initialValue.numericValue;
                        pulseV2 = src.pulsedValue.numericValue;
                        pulseTime1 = src.riseTime.numericValue;
                        pulseTime2 = src.fallTime.numericValue;
                        pulseTime3 = src.onTime.numericValue;
                        pulsePeriod = src.period.numericValue;
                        break;
                    // AM also gives its frequencies to oscillator, which start samples on the
                    // SPICE3F5 engine type.
                    case AM:
                        sffmModFreq = src.signalFrequency.numericValue;
                        sffmCarrierFreq = src.carrierFrequency.numericValue;
                        oscillator.signalFrequency = sffmModFreq;
                        oscillator.carrierFrequency = sffmCarrierFreq;
                        break;
                    case TRRANDOM:
                        randomType = src.noiseKind;
                        randomDuration = src.voltageStepDuration.numericValue;
                        randomTimeScale = src.randomDelay.numericValue;
                        switch (randomType) {
                            case UNIFORM:
                                uniformRange = src.range.numericValue;
                                break;
                            case GAUSSIAN:
                                gaussianMean = src.standardDeviation.numericValue;
                                gaussianStdDev = src.mean.numericValue;
                                break;
                            // EXPONENTIAL reads only the mean; getSourceName writes it next to
                            // sinOffset.
                            case EXPONENTIAL:
                                gaussianStdDev = src.mean.numericValue;
                                break;
                            case POISSON:
                                poissonLambda = src.lambda.numericValue;
                                break;
                            default:
                                throw new AssertionError();
                        }
                        break;
                    case TRNOISE:
                        noiseDcValue = src.noiseAmplitude.numericValue;
                        noiseRmsValue = src.timeStep.numericValue;
                        noiseExponent = src.nAlpha.numericValue;
                        noiseAlpha = src.oneOverFAmplitude.numericValue;
                        rtsAmplitude = src.rtsAmplitude.numericValue;
                        rtsCaptureTime = src.rtsCaptureTime.numericValue;
                        rtsEmissionTime = src.rtsEmissionTime.numericValue;
                        break;
                    case EXP:
                        pulseV1 = src.initialValue.numericValue;
                        pulseV2 = src.pulsedValue.numericValue;
                        expRise = src.riseDelayTime.numericValue;
                        expRiseTau = src.riseTimeConstant.numericValue;
                        expFallDelay = src.fallDelayTime.numericValue;
                        expTau2 = src.fallTimeConstant.numericValue;
                        break;
                    case PWL:
                        fileBacked = src.externalData.enabled;
                        if (!fileBacked) {
                            List<Double> list = new ArrayList<>();
                            for (Quantity point : src.dataPoints) {
                                list.add(point.numericValue);
                            }
                            // The length is rounded down to an even number, so that every time has
                            // a value. Five numbers give a pwlData length of 4, and the fifth
                            // number is dropped.
                            pwlData = new double[list.size() / 2 * 2];
                            for (int i = 0; i < pwlData.length; i++) {
                                pwlData[i] = list.get(i).doubleValue();
                            }
                            pwlRepeatTime = src.repeatStartTime.numericValue;
                        } else {
                            fileFormat = src.fileType;
                            this.fileName = src.fileNameText.text;
                            fileChannel = src.fileChannelNumber;
                            // The sampling rate is read only for files other than WAV, because
                            // checkLocalState takes the rate from the WAV reader.
                            if (fileFormat != SourceElement.FileType.WAV) {
                                initialValue = src.fileSamplingRate.numericValue;
                            }
                            pwlData = null;
                        }
                        periodicPwl = src.repeat.enabled;
                        break;
                    case SFFM:
                        sffmModIndex = src.modulationIndex.numericValue;
                        sffmCarrierFreq = src.carrierFrequency.numericValue;
                        sffmModFreq = src.signalFrequency.numericValue;
                        break;
                    default:
                        throw new AssertionError();
                }
                break;
            case FUNCTION_GENERATOR:
                // isSweep is cleared, so a generator used before as a sweep switches back to plain
                // mode.
                functionGenerator.isSweep = false;
                functionGenerator.output = src.frequency.numericValue;
                break;
            // setRange repeats resetSweep and the seeding of output from phase at the start of
            // each run.
            case SWEEP_GENERATOR:
                WaveGenerator waveGenerator = functionGenerator;
                waveGenerator.isSweep = true;
                waveGenerator.bidirectional = src.logarithmicSweep.enabled;
                waveGenerator.direction = src.sweepDirection;
                waveGenerator.amplitude = src.lowFrequency.numericValue;
                waveGenerator.endValue = src.highFrequency.numericValue;
                waveGenerator.period = src.sweepDuration.numericValue;
                waveGenerator.resetSweep();
                waveGenerator.output = waveGenerator.phase;
                break;
            case BEHAVIORAL_SOURCE:
                expressionEvaluator = src.equation.parsedValue.applyFunctions(this.simulator, dependencies);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // Series resistance applies only to VoltageSource2 nodes that are not behavioral. An
        // existing resistor is updated in place, and rebuildElements, which loadParameters calls
        // next, then creates or drops the resistor according to whether the value is zero.
        if (sourceKind != SourceKind.BEHAVIORAL_SOURCE && (src instanceof VoltageSource2)) {
            this.seriesResistance = ((VoltageSource2) src).seriesResistance.numericValue;
            if (this.seriesResistor != null) {
                this.seriesResistor.setResistance(this.seriesResistance);
            }
        }
    }

    /**
     * isBehavioral is still false at this point, so the constructor always builds the plain
     * voltage layout or the current layout.
     */
    public VoltageCurrentSource(boolean isAmpereMode) {
        this.isTaldavanSource = isAmpereMode;
        rebuildElements();
    }

    @Override
    public String getType() {
        if (sourceKind == SourceKind.BEHAVIORAL_SOURCE) {
            return "B";
        }
        return isTaldavanSource ? "I" : "V";
    }

    /**
     * The order of steps matters. Amplitude goes through setTimeScale before loadParams.
     * isBehavioral is computed from the new mode before rebuildElements, so controlledSource
     * exists by the time the behavioral model is attached. An expression that fails to prepare is
     * kept in errorText and reported by checkLocalState, so the load itself still finishes.
     */
    @Override
    public void loadParameters() {
        super.loadParameters();
        IndependentSource src = (IndependentSource) this.node;
        this.dcValue = src.dcValue.numericValue;
        this.acMagnitude = src.acMagnitude.numericValue;
        this.acPhase = src.acPhase.numericValue;
        this.setTimeScale(src.amplitude.numericValue);
        loadParams(src);
        isBehavioral = sourceKind == SourceKind.BEHAVIORAL_SOURCE;
        rebuildElements();
        errorText = null;
        if (isBehavioral) {
            VoltageSourceModel source = new VoltageSourceModel();
            // The quantity carries the expression text as both of its text values, together with
            // the parsed expression, NaN as its number and V as its unit.
            VoltageSourceModel.voltageParam.setValue(source, new Quantity(expressionEvaluator.getText(), expressionEvaluator.getText(), expressionEvaluator, Double.NaN, "V"));
            source.owner = this;
            try {
                source.prepareNetlist(this.simulator);
            } catch (EvalException e) {
                errorText = e.getMessage();
            }
            controlledSource.setProperties(source);
        }
    }

    /**
     * Builds children and loops for one of three layouts: behavioral (controlled source, plus a
     * terminal node in current mode), voltage (terminal node, plus a series resistor when
     * seriesResistance is not zero) and current (a current source joined to a terminal node). The
     * behavioral and current branches build only while their controlled source is null, so
     * repeated calls keep the existing sub-elements; the voltage branch rebuilds on every call.
     * Index 0 of children is always this element, which clone relies on.
     */
    public final void rebuildElements() {
        if (isBehavioral) {
            if (controlledSource == null) {
                if (isTaldavanSource) {
                    terminalNode = new TerminalNode(false);
                } else {
                    terminalNode = null;
                }
                controlledSource = new BehavioralSource(isTaldavanSource, terminalNode);
                controlledSource.setState(this.simulator);
                if (isTaldavanSource) {
                    terminalNode.setState(this.simulator);
                    children = new CircuitElement[]{this, controlledSource, terminalNode};
                    loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(terminalNode, 1)}, new PartPin[]{new PartPin(terminalNode, 2), new PartPin(controlledSource, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(controlledSource, 2)}};
                } else {
                    children = new CircuitElement[]{this, controlledSource};
                    loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(controlledSource, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(controlledSource, 2)}};
                }
                controlledSourceNew = null;
                seriesResistor = null;
            }
        } else if (!isTaldavanSource) {
            if (terminalNode == null) {
                terminalNode = new TerminalNode(false);
            }
            terminalNode.setState(this.simulator);
            // Only exactly zero gives the two-element layout; any other value adds the resistor
            // between pin 1 and the terminal node.
            if (seriesResistance == 0.0d) {
                seriesResistor = null;
                children = new CircuitElement[]{this, terminalNode};
                loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(terminalNode, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(terminalNode, 2)}};
            } else {
                seriesResistor = new Resistor(new circuit.element.Resistor());
                seriesResistor.setResistance(seriesResistance);
                seriesResistor.setState(this.simulator);
                children = new CircuitElement[]{this, terminalNode, seriesResistor};
                loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(seriesResistor, 1)}, new PartPin[]{new PartPin(seriesResistor, 2), new PartPin(terminalNode, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(terminalNode, 2)}};
            }
            // Clearing the other layouts' references stops activeModel, setDescription and clone
            // from reaching sub-elements that are no longer in children.
            controlledSource = null;
            controlledSourceNew = null;
        } else {
            if (controlledSourceNew == null) {
                terminalNode = new TerminalNode(false);
                terminalNode.setState(this.simulator);
                controlledSourceNew = new CurrentSource(terminalNode);
                controlledSourceNew.setState(this.simulator);
                children = new CircuitElement[]{this, controlledSourceNew, terminalNode};
                loops = new PartPin[][]{new PartPin[]{new PartPin(this, 1), new PartPin(terminalNode, 1)}, new PartPin[]{new PartPin(terminalNode, 2), new PartPin(controlledSourceNew, 1)}, new PartPin[]{new PartPin(this, 2), new PartPin(controlledSourceNew, 2)}};
                controlledSource = null;
                seriesResistor = null;
            }
        }
        // Runs on every path, so a newly created controlled source also gets its suffixed
        // description.
        setDescription(getLabel());
    }

    /**
     * loadParameters passes the amplitude parameter here. It becomes sinAmplitude, the scale of
     * functionGenerator and the amplitude of oscillator.
     */
    public void setTimeScale(double timeScale) {
        this.sinAmplitude = timeScale;
        this.functionGenerator.scale = timeScale;
        this.oscillator.amplitude = timeScale;
    }

    /**
     * Reports whether the source needs handling on each step of a run. It returns true for a
     * streamed PWL, for function and sweep generators, and on SPICE3F5 for TRRANDOM or AM
     * independent sources. It returns false when no simulator exists or the element is disabled.
     */
    @Override
    public boolean isSelected() {
        SimulatorService simulator = SimulatorService.instance;
        if (simulator == null) {
            return false;
        }
        if (!enabled) {
            return false;
        }
        if (effectiveKind != SourceKind.INDEPENDENT_SOURCE || activeWaveform != WaveformType.PWL || waveReader == null) {
            if (sourceKind != SourceKind.FUNCTION_GENERATOR && sourceKind != SourceKind.SWEEP_GENERATOR) {
                if (simulator.engineType != CircuitSolver.EngineType.SPICE3F5 || this.sourceKind != SourceKind.INDEPENDENT_SOURCE) {
                    return false;
                }
                return this.waveformType == WaveformType.TRRANDOM || this.waveformType == WaveformType.AM;
            }
        }
        return true;
    }

    @Override
    public void stampDc() {
        // Passes the admittance of the active model, as chosen by activeModel, to setAdmittance.
        setAdmittance(getAdmittance());
    }

    @Override
    public void stampAc() {
        // Uses the branch current of the active model as the AC scale.
        setScale(getBranchCurrent());
    }

    /**
     * Reports errors stored earlier. hasError is cleared before throwing, so a file error from
     * start is raised once, while errorText is raised on every call until loadParameters clears
     * it. With no error, the method primes the sample window the first time a stream exists and
     * returns false.
     */
    @Override
    public boolean checkLocalState() throws SimulationError {
        if (hasError) {
            hasError = false;
            throw new SimulationError(getLabel() + " - " + errorMessage);
        } else if (errorText != null) {
            throw new SimulationError(getLabel() + " - " + errorText);
        } else {
            if (waveReader != null && !initialized) {
                // The WAV rate replaces the one start copied from initialValue. This has to happen
                // before initPwlFromSamples moves the clock on by 1/sampleRate.
                if (waveReader instanceof WavReader) {
                    try {
                        sampleRate = ((WavReader) waveReader).sampleRate;
                    } catch (NumberFormatException e) {
                        throw new SimulationError("Number format exception reading data in " + fileName + " " + e.getMessage());
                    }
                }
                initPwlFromSamples();
                initialized = true;
            }
            return false;
        }
    }

    /**
     * Checks the PWL prerequisites, resets the run copies from the configured fields and sets up
     * any sample stream. File PWLs, AM on SPICE3F5, TRRANDOM and locally run generators become
     * sampled PWLs and stay uninitialized until checkLocalState primes their window. The AC values
     * are passed to the output element last.
     */
    @Override
    @SneakyThrows
    public void start(boolean runLocal) throws SimulationError {

        if (sourceKind == SourceKind.INDEPENDENT_SOURCE && waveformType == WaveformType.PWL && !externalSimulator) {
            // An inline PWL needs at least one time/value pair; a file-backed PWL skips this
            // check.
            if ((pwlData == null || pwlData.length < 2) && !fileBacked) {
                throw new SimulationError(getLabel() + " - Pwl data is empty");
            }
            if (periodicPwl) {
                if (SimulatorService.instance.engineType != CircuitSolver.EngineType.TALDAVAN && isTaldavanSource) {
                    throw new SimulationError(getLabel() + " - A periodic PWL current source requires setting the simulator implementation to Taldavan");
                }
                if (SimulatorService.instance.engineType == CircuitSolver.EngineType.SPICE3F5) {
                    throw new SimulationError(getLabel() + " - A periodic PWL voltage source requires setting the simulator implementation to something other than Spice3f5");
                }
            }
        }

        // Each run starts again from the configured values, so a conversion made by an earlier
        // start, such as PULSE into PWL, does not carry over.
        activeWaveform = waveformType;
        effectiveKind = sourceKind;
        boolean isFileBacked = fileBacked;
        generatorSampled = fileBacked;
        sampleRate = initialValue;
        delayTime = configuredDelay;
        pwlRepeat = periodicPwl;
        generatorSource = false;
        waveReader = null;

        // Sources that are fed sample by sample reset the sample clock; all others are ready at once
        if (effectiveKind == SourceKind.INDEPENDENT_SOURCE) {
            switch (activeWaveform) {
                case PULSE:
                    if (SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN) {
                        // Run the pulse as a repeating PWL
                        activeWaveform = WaveformType.PWL;
                        // On the Taldavan engine, a pulse becomes a repeating five-point PWL that
                        // starts at point 0. With V1=0, V2=5, rise=1e-6, on=5e-6, fall=1e-6 and
                        // period=1e-5, the points are (0,0), (1e-6,5), (6e-6,5), (7e-6,0) and
                        // (1e-5,0).
                        pwlPoints = new double[10];
                        pwlPoints[0] = 0.0d;
                        pwlPoints[1] = pulseV1;
                        pwlPoints[2] = pulseTime1;
                        pwlPoints[3] = pulseV2;
                        pwlPoints[4] = pwlPoints[2] + pulseTime3;
                        pwlPoints[5] = pulseV2;
                        pwlPoints[6] = pwlPoints[4] + pulseTime2;
                        pwlPoints[7] = pulseV1;
                        pwlPoints[8] = pulsePeriod;
                        pwlPoints[9] = pulseV1;
                        pwlRepeat = true;
                        pwlRepeatIndex = 0;
                    }
                    // Pulse data needs no priming, so the run is ready at once.
                    initialized = true;
                    break;
                case PWL:
                    if (isFileBacked) {
                        // Reading a data file needs a local run; a remote run fails here before
                        // any file is opened.
                        if (!runLocal) {
                            throw new SimulationError(spiceName("V") + ": External PWL source requires running simulator locally");
                        }
                        // A fresh list for this run; nextPwlValue adds to it only while repeating.
                        recordedRows = new ArrayList<>();
                        if (fileBacked) {
                            InputStream in = null;
                            try {
                                in = SimulatorService.instance.openFile(fileName).stream;
                                endOfFile = false;
                                // The reader is chosen by the ordinal of fileFormat: 0 gives the
                                // CSV reader and 1 the WAV reader.
                                switch (fileFormat.ordinal()) {
                                    case 0:
                                        waveReader = new CsvSampleReader(in);
                                        break;
                                    case 1:
                                        waveReader = new WavReader(in);
                                        break;
                                    default:
                                        throw new AssertionError();
                                }
                            } catch (IOException ex) {
                                errorMessage = "IOException: " + ex.getMessage();
                                hasError = true;
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                        // The sample clock starts at zero, and step subtracts delayTime when it
                        // compares the run time with it.
                        nextSampleTime = 0.0d;
                    } else {
                        // A copy of pwlData, so the working array can change without touching the
                        // configured points.
                        pwlPoints = new double[pwlData.length];
                        for (int i = 0; i < pwlData.length; i++) {
                            pwlPoints[i] = pwlData[i];
                        }
                        pwlRepeatIndex = -1;
                        // Only even indices, which hold point times, are searched for an exact
                        // match with pwlRepeatTime. With points (0,1), (1e-3,2), (2e-3,1) and a
                        // repeat time of 1e-3, the index found is 2.
                        for (int j = 0; j < pwlData.length; j += 2) {
                            if (pwlPoints[j] == pwlRepeatTime) {
                                pwlRepeatIndex = j;
                                break;
                            }
                        }
                        // A missing match is an error only when repeating; otherwise
                        // pwlRepeatIndex stays -1, and neither step nor getSourceName reads it.
                        if (pwlRepeatIndex == -1 && pwlRepeat) {
                            throw new SimulationError(spiceName("V") + ": The PWL repeat start time must be the time of one of the data points");
                        }
                        initialized = true;
                    }
                    break;
                case AM:
                    // Only SPICE3F5 without an external simulator samples AM. There the oscillator
                    // is read at the simulator step rate, starting at time zero with no delay.
                    if (SimulatorService.instance.engineType != CircuitSolver.EngineType.SPICE3F5 || externalSimulator) {
                        initialized = true;
                        break;
                    }
                    activeWaveform = WaveformType.PWL;
                    generatorSampled = true;
                    sampleRate = 1.0d / SimulatorService.instance.getStepTime();
                    delayTime = 0.0d;
                    waveReader = new ConstantSource(oscillator, sampleRate);
                    nextSampleTime = 0.0d;
                    break;
                case TRRANDOM:
                    CircuitSolver.EngineType e = SimulatorService.instance.engineType;
                    // TALDAVAN, SPICE3F5 and external simulators sample the random source. With a
                    // randomDuration of 1e-3, the rate is 1000 samples per second, and each value
                    // is held for 1 ms once the randomTimeScale delay has passed.
                    if (e != CircuitSolver.EngineType.TALDAVAN && e != CircuitSolver.EngineType.SPICE3F5 && !externalSimulator) {
                        initialized = true;
                        break;
                    }
                    sampleRate = 1.0d / this.randomDuration;
                    this.delayTime = this.randomTimeScale;
                    switch (randomType) {
                        case UNIFORM:
                            activeWaveform = WaveformType.PWL;
                            generatorSampled = true;
                            waveReader = new NoisySource(uniformRange, this.sinOffset + this.dcValue);
                            break;
                        case GAUSSIAN:
                            activeWaveform = WaveformType.PWL;
                            generatorSampled = true;
                            waveReader = new NoiseStream(this.gaussianMean, this.gaussianStdDev + this.dcValue);
                            break;
                        case EXPONENTIAL:
                            throw new SimulationError(spiceName("V") + ": EXPONENTIAL TRRANDOM is not implemented in the Taldavan simulator");
                        case POISSON:
                            throw new SimulationError(spiceName("V") + ": POISSON TRRANDOM is not implemented in the Taldavan simulator");
                        default:
                            throw new AssertionError();
                    }
                    nextSampleTime = 0.0d;
                    // Makes step hold each random value flat instead of interpolating between
                    // samples.
                    generatorSource = true;
                    break;
                default:
                    initialized = true;
                    break;
            }
        } else if ((effectiveKind != SourceKind.FUNCTION_GENERATOR && effectiveKind != SourceKind.SWEEP_GENERATOR) || SimulatorService.instance.engineType == CircuitSolver.EngineType.TALDAVAN || externalSimulator) {
            initialized = true;
        } else if (runLocal) {
            // On engines other than Taldavan, a local run samples the function or sweep generator
            // into PWL at the simulator time step.
            effectiveKind = SourceKind.INDEPENDENT_SOURCE;
            activeWaveform = WaveformType.PWL;
            generatorSampled = true;
            double timeStep = SimulatorService.instance.getStepTime();
            sampleRate = 1.0d / timeStep;
            this.delayTime = 0.0d;
            waveReader = new WaveStream(functionGenerator, sampleRate);
            nextSampleTime = 0.0d;
        } else {
            // On engines other than TALDAVAN, a generator can only be sampled during a local run.
            throw new SimulationError(spiceName("V") + ": " + (sourceKind == SourceKind.FUNCTION_GENERATOR ? "Function" : "Sweep") + " generator requires running simulator locally");
        }
        // Time-varying independent sources skip this, so their AC values are not passed on.
        if (effectiveKind != SourceKind.INDEPENDENT_SOURCE || activeWaveform == WaveformType.DC) {
            if (isTaldavanSource) {
                if (controlledSourceNew != null) {
                    controlledSourceNew.acAmplitude = acMagnitude;
                    controlledSourceNew.acPhase = acPhase;
                }
            } else if (terminalNode != null) {
                terminalNode.acAmplitude = acMagnitude;
                terminalNode.acPhase = acPhase;
            }
        }
    }

    /**
     * Writes the DC value straight into the current source or the terminal node when the
     * configured source is DC, and always returns 0. setRange calls it after refreshing dcValue.
     */
    @Override
    public double evaluate() {
        if (sourceKind == SourceKind.INDEPENDENT_SOURCE && waveformType == WaveformType.DC) {
            if (isTaldavanSource) {
                if (controlledSourceNew != null) {
                    controlledSourceNew.reading = dcValue;
                }
            } else if (terminalNode != null) {
                terminalNode.level = dcValue;
            }
        }
        return 0.0d;
    }

    public ElementModel activeModel() {
        // Fails its state check when no simulator instance exists.
        PreconditionUtils.checkState(SimulatorService.instance != null);
        // An analog voltage source on an engine other than Taldavan models itself. Otherwise the
        // terminal node, or a current-mode controlled source, does the modelling, and null means
        // none applies.
        if (!isTaldavanSource && isAnalog() && SimulatorService.instance.engineType != CircuitSolver.EngineType.TALDAVAN) {
            return this;
        }
        if (terminalNode != null) {
            return terminalNode;
        }
        // A voltage-controlled behavioral source is not used as the model.
        if (controlledSource != null && !controlledSource.voltageControlled) {
            return controlledSource;
        }
        return null;
    }

    @Override
    public Complex getAdmittance() {
        ElementModel model = activeModel();
        // Falls back to this element's own complexValue when it models itself or when no model
        // applies.
        return (model == null || model == this) ? complexValue : model.getAdmittance();
    }

    @Override
    public double getBranchCurrent() {
        ElementModel model = activeModel();
        // Falls back to this element's own currentValue in the same two cases.
        return (model == null || model == this) ? currentValue : model.getBranchCurrent();
    }

    /**
     * Rewinds the committed time and the PWL position before a run, and evaluates the DC
     * expression with the run's parameters. It then calls step(0), so the output element holds the
     * value at time zero.
     */
    @Override
    public void setRange(double min, double max) throws SimulationError, SolverException {
        stepTimeBase = 0.0d;
        pwlIndex = 0;
        pwlIterator = null;
        // A primed sample stream (initPwlFromSamples) runs on the generator's clock: not rewound.
        if (!generatorSampled || !initialized) {
            functionGenerator.previousAngle = 0.0d;
            functionGenerator.resetSweep();
            oscillator.time = 0.0d;
        }
        // pwlPrevValue starts at the first point's value, so step has a value to hold before it
        // passes the first point.
        if (pwlPoints.length >= 2) {
            pwlPrevTime = 0.0d;
            pwlPrevValue = pwlPoints[1];
        }
        if (effectiveKind == SourceKind.SWEEP_GENERATOR) {
            functionGenerator.resetSweep();
            functionGenerator.output = functionGenerator.phase;
        }
        // A DC value given as an expression ({VIN}) takes the parameters as the run starts them.
        if (node instanceof IndependentSource) {
            try {
                dcValue = ((IndependentSource) node).dcValue.parsedValue.evaluate(simulator);
            } catch (EvalException e) {
                throw new SimulationError(getLabel() + " - " + e.getMessage());
            }
        }
        // evaluate runs after dcValue has been refreshed and before step, so both see the new
        // value.
        evaluate();
        step(0.0d);
    }

    /**
     * Applies an override. Analog sources store it for step, which outputs it until resetValue. DC
     * sources write it straight into the current source or the terminal node. Behavioral sources
     * only post an error message through the simulator handler.
     */
    @Override
    public void setValue(final double value) {
        SimulatorService simulator = SimulatorService.instance;
        if (simulator == null) {
            return;
        }
        if (isAnalog()) {
            stepRequested = true;
            stepValue = value;
        } else if (sourceKind == SourceKind.BEHAVIORAL_SOURCE) {
            simulator.handler.post(new Runnable() {
                @Override
                public void run() {
                    SimulatorService.showError(VoltageCurrentSource.this.getLabel() + " - a behavioral source is not stepable");
                }
            });
        } else if (isTaldavanSource) {
            controlledSourceNew.hasSource = true;
            controlledSourceNew.sourceValue = value;
        } else {
            terminalNode.hasValue = true;
            terminalNode.value = value;
        }
    }

    /**
     * Clears only the analog override flag.
     */
    @Override
    public void resetValue() {
        stepRequested = false;
    }

    /**
     * Primes a three-point window with the next three samples. Each point's time is read before
     * nextPwlValue moves the clock on, so with sampleRate 1000 the points lie at 0, 1e-3 and 2e-3
     * s; nextSampleTime then ends at 3e-3.
     */
    public final void initPwlFromSamples() {
        pwlPoints = new double[6];
        pwlPoints[0] = nextSampleTime;
        pwlPoints[1] = nextPwlValue();
        pwlPoints[2] = nextSampleTime;
        pwlPoints[3] = nextPwlValue();
        pwlPoints[4] = nextSampleTime;
        pwlPoints[5] = nextPwlValue();
    }

    /**
     * Returns the next sample and moves the clock on by one period. During a replay it walks
     * recordedRows; otherwise it reads the chosen channel from waveReader and records the value
     * while repeating. After the stream ends, it starts a replay when repeating, or else keeps
     * returning the last value.
     */
    @SneakyThrows
    public final double nextPwlValue() {
        double result;
        // lastSampleTime becomes the time of the value this call returns.
        this.lastSampleTime = this.nextSampleTime;
        this.nextSampleTime += 1.0d / this.sampleRate;
        if (this.pwlIterator != null) {
            if (this.pwlIterator.hasNext()) {
                result = this.pwlIterator.next().doubleValue();
                this.lastValue2 = result;
                return result;
            }
            // Once a replay is used up, control falls through: endOfFile is still true, so the
            // stream is not read and a new replay starts below.
            this.pwlIterator = null;
        }
        if (!this.endOfFile) {
            try {
                this.endOfFile = !this.waveReader.hasNext();
                if (!this.endOfFile) {
                    this.waveReader.next();
                    // Channel numbers are checked as zero-based: channel 1 needs at least two
                    // channels.
                    if (this.fileChannel < this.waveReader.channelCount()) {
                        this.lastValue2 = this.waveReader.sample(this.fileChannel);
                    } else {
                        throw new SimulationError("Channel " + this.fileChannel + " not found in " + this.fileName);
                    }
                }
            } catch (IOException e) {
                throw new SimulationError(this.fileName + ": IOException " + e.getMessage());
            } catch (NumberFormatException e2) {
                throw new SimulationError(this.fileName + ": NumberFormatException " + e2.getMessage());
            }
        }
        if (this.endOfFile) {
            // Replay the recorded rows once the stream is exhausted
            if (this.pwlRepeat) {
                this.pwlIterator = this.recordedRows.listIterator();
                // The first recorded value is returned at once, so the replay goes on without a
                // missing sample.
                if (this.pwlIterator.hasNext()) {
                    this.lastValue2 = this.pwlIterator.next().doubleValue();
                } else {
                    throw new SimulationError("There are no rows of data in " + this.fileName);
                }
            }
            return this.lastValue2;
        }
        // Only fresh stream values are recorded, never replayed ones, so each row is stored once.
        if (this.pwlRepeat && this.recordedRows != null) {
            this.recordedRows.add(Double.valueOf(this.lastValue2));
        }
        return this.lastValue2;
    }

    /**
     * Computes a tentative output for the time given, relative to the committed stepTimeBase, and
     * writes it to the current source or the terminal node; onEvent commits the position it
     * reached.
     */
    @Override
    public void step(double time) throws SimulationError {
        SimulatorService simulator = SimulatorService.instance;
        if (simulator == null) {
            return;
        }
        // Output is computed here only after initialization, and only on the Taldavan engine or
        // for an external simulator.
        if (initialized && (simulator.engineType == CircuitSolver.EngineType.TALDAVAN || externalSimulator)) {
            stepPending = true;
            // While the user has paused, the step length is zero, so the committed time does not
            // move.
            if (simulator.userPaused) {
                time = 0.0d;
            }
            stepLength = time;
            // A setValue override replaces the waveform, except for behavioral runs.
            if (stepRequested && effectiveKind != SourceKind.BEHAVIORAL_SOURCE) {
                this.outputValue = this.stepValue;
            } else {
                if (effectiveKind == SourceKind.FUNCTION_GENERATOR || effectiveKind == SourceKind.SWEEP_GENERATOR) {
                    PreconditionUtils.verify(functionGenerator != null);
                    functionGenerator.advance(time);
                    this.outputValue = functionGenerator.value;
                } else if (effectiveKind == SourceKind.INDEPENDENT_SOURCE) {
                    if (simulator.engineType != CircuitSolver.EngineType.TALDAVAN && !externalSimulator) {
                        if (activeWaveform == WaveformType.DC) {
                            this.outputValue = this.dcValue;
                        } else {
                            this.outputValue = Double.NaN;
                        }
                    } else {
                        // t is the absolute run time, and each waveform applies the delay d in its
                        // own way.
                        double t = this.stepTimeBase + time;
                        double d = this.delayTime;
                        switch (activeWaveform) {
                            case DC:
                                this.outputValue = this.dcValue;
                                break;
                            case PULSE:
                                break;
                            // With V1=0, V2=1, a rise delay of 1e-3, a rise tau of 1e-3 and a fall
                            // delay of 5e-3, the output at t=2e-3 is 1-e^-1, about 0.632. After
                            // the fall delay, the second exponential is subtracted.
                            case EXP:
                                if (t < this.expRise) {
                                    this.outputValue = this.pulseV1;
                                    break;
                                } else if (t < this.expFallDelay) {
                                    this.outputValue = ((this.pulseV2 - this.pulseV1) * (1.0d - Math.exp(-((t - this.expRise) / this.expRiseTau)))) + this.pulseV1;
                                    break;
                                } else {
                                    this.outputValue = ((this.pulseV2 - this.pulseV1) * ((1.0d - Math.exp(-((t - this.expRise) / this.expRiseTau))) - (1.0d - Math.exp(-((t - this.expFallDelay) / this.expTau2))))) + this.pulseV1;
                                    break;
                                }
                            case PWL: {
                                double localTime = t - d;
                                PreconditionUtils.require(this.pwlPoints != null);
                                // A sample is taken once the committed time, less the delay, has
                                // passed the last sample time. Only one sample is taken per step,
                                // so if the time is still past the sample after reading, samples
                                // are due faster than steps and the run fails.
                                if (this.generatorSampled && this.stepTimeBase - this.delayTime > this.lastSampleTime) {
                                    double value = nextPwlValue();
                                    if (this.stepTimeBase - this.delayTime > this.lastSampleTime) {
                                        throw new SimulationError(spiceName("V") + " sampling rate is higher than the caller's sampling rate");
                                    }
                                    // Slide the three-point window forward by one sample
                                    this.pwlPoints[0] = this.pwlPoints[2];
                                    this.pwlPoints[1] = this.pwlPoints[3];
                                    this.pwlPoints[2] = this.pwlPoints[4];
                                    this.pwlPoints[3] = this.pwlPoints[5];
                                    // nextPwlValue has already moved the clock on; the new
                                    // point lies at the time of the sample it returned.
                                    this.pwlPoints[4] = this.lastSampleTime;
                                    this.pwlPoints[5] = value;
                                    // pwlIndex moves back one pair, because the window has shifted
                                    // under it.
                                    this.pwlIndex -= 2;
                                }
                                // The search starts from the committed position, so each step only
                                // scans the points passed since the last commit.
                                this.pwlPrevPoint = this.pwlPrevTime;
                                this.pwlNextValue = this.pwlPrevValue;
                                this.pwlNextIndex = this.pwlIndex;
                                // Takes every point at or before localTime and keeps the last one
                                // as the previous point. With points (0,0), (1,5), (2,5) and a
                                // localTime of 1.5, the search stops at index 4 with (1,5) as the
                                // previous point.
                                while (this.pwlNextIndex < this.pwlPoints.length && localTime >= this.pwlPoints[this.pwlNextIndex]) {
                                    double pointTime = this.pwlPoints[this.pwlNextIndex];
                                    this.pwlPrevPoint = pointTime;
                                    this.pwlNextValue = this.pwlPoints[this.pwlNextIndex + 1];
                                    this.pwlNextIndex += 2;
                                    if (!this.generatorSampled && this.pwlRepeat && this.pwlNextIndex >= this.pwlPoints.length && this.pwlRepeatIndex < this.pwlPoints.length) {
                                        // Wrap around to the repeat start point
                                        this.pwlNextIndex = this.pwlRepeatIndex;
                                        // The period runs from the restart point to the point just
                                        // passed. For the pulse example, restart index 0 and a
                                        // last time of 1e-5 give a period of 1e-5, which is taken
                                        // off localTime. A period of zero or less ends the search,
                                        // because localTime would not move back.
                                        double period = pointTime - this.pwlPoints[this.pwlRepeatIndex];
                                        if (period <= 0.0d) {
                                            break;
                                        }
                                        localTime -= period;
                                        this.pwlPrevPoint = pointTime - period;
                                    }
                                }
                                // Interpolates linearly towards the next point. Between (0,0) and
                                // (1e-6,5), a localTime of 5e-7 gives 2.5. Equal times skip the
                                // division, TRRANDOM streams hold the value flat, and past the
                                // last point the last value is held.
                                if (this.pwlNextIndex < this.pwlPoints.length && this.pwlPrevPoint != this.pwlPoints[this.pwlNextIndex] && !this.generatorSource) {
                                    this.outputValue = (this.pwlPoints[this.pwlNextIndex + 1] - this.pwlNextValue) * ((localTime - this.pwlPrevPoint) / (this.pwlPoints[this.pwlNextIndex] - this.pwlPrevPoint)) + this.pwlNextValue;
                                } else {
                                    this.outputValue = this.pwlNextValue;
                                }
                                break;
                            }
                            case TRNOISE:
                                if (simulator.engineType == CircuitSolver.EngineType.TALDAVAN || externalSimulator) {
                                    throw new SimulationError(spiceName("V") + ": TRNOISE is not implemented in the Taldavan simulator");
                                }
                                break;
                            case SIN: {
                                // Before the delay, the output stays at sinOffset. With offset 1,
                                // amplitude 2, frequency 1e3 and no damping, t-d=2.5e-4 puts the
                                // sine at its peak, so the output is 3.
                                double td2 = t - d;
                                if (td2 < 0.0d) {
                                    this.outputValue = this.sinOffset;
                                    break;
                                } else {
                                    this.outputValue = Math.exp(-td2 * this.sinDamping) * Math.sin(6.283185307179586d * this.sinFreq * td2);
                                    this.outputValue = (this.outputValue * this.sinAmplitude) + this.sinOffset;
                                    break;
                                }
                            }
                            case SFFM:
                                // SFFM uses t without the delay.
                                this.outputValue = Math.sin((6.283185307179586d * this.sffmCarrierFreq * t) + (this.sffmModIndex * Math.sin(6.283185307179586d * this.sffmModFreq * t)));
                                this.outputValue = (this.outputValue * this.sinAmplitude) + this.sinOffset;
                                break;
                            case AM:
                                // AM outputs 0 until the delay has passed.
                                if (t < d) {
                                    this.outputValue = 0.0d;
                                    break;
                                } else {
                                    this.outputValue = (this.sinAmplitude * (this.sinOffset + Math.sin(6.283185307179586d * this.sffmModFreq * (t - d)))) * Math.sin(6.283185307179586d * this.sffmCarrierFreq * (t - this.delayTime));
                                    break;
                                }
                            case TRRANDOM:
                                // start turns TRRANDOM into a PWL on these engines or fails, so it
                                // is treated as impossible here.
                                if (simulator.engineType == CircuitSolver.EngineType.TALDAVAN || externalSimulator) {
                                    throw new AssertionError();
                                }
                                break;
                            default:
                                throw new AssertionError();
                        }
                    }
                } else if (effectiveKind != SourceKind.BEHAVIORAL_SOURCE) {
                    throw new AssertionError();
                } else if (!isBehavioral) {
                    try {
                        PreconditionUtils.checkState(this.expressionEvaluator != null);
                        this.outputValue = this.expressionEvaluator.evaluate(this.simulator);
                    } catch (EvalException ex3) {
                        throw new SimulationError("SpiceExpressionEvaluationException - " + ex3.getMessage());
                    }
                }
            }
            // Behavioral sources drive their controlled source, so their output is not written
            // here.
            if (!isBehavioral) {
                if (isTaldavanSource) {
                    PreconditionUtils.ensure(controlledSourceNew != null);
                    controlledSourceNew.reading = this.outputValue;
                } else {
                    PreconditionUtils.assertTrue(terminalNode != null);
                    terminalNode.level = this.outputValue;
                }
            }
        }
    }

    /**
     * True for time-varying sources: generators, and independent sources whose waveform is not DC.
     * Behavioral sources count as not analog.
     */
    @Override
    public boolean isAnalog() {
        return sourceKind != SourceKind.INDEPENDENT_SOURCE ? sourceKind == SourceKind.FUNCTION_GENERATOR || sourceKind == SourceKind.SWEEP_GENERATOR : waveformType != WaveformType.DC;
    }

    /**
     * When the simulator time has passed the last sample of a streamed PWL, reads one sample and
     * returns it as a one-point pwl line with its time and value; otherwise it returns null.
     * Because it reads only one sample per call, a stream that is faster than the simulator fails.
     */
    @Override
    @SneakyThrows
    public String getFileName() {
        SimulatorService simulator = SimulatorService.instance;
        if (simulator == null) {
            return null;
        }
        if (effectiveKind == SourceKind.INDEPENDENT_SOURCE && activeWaveform == WaveformType.PWL && waveReader != null && simulator.simulationTime > lastSampleTime) {
            double nextValue = nextPwlValue();
            if (simulator.simulationTime > lastSampleTime) {
                throw new SimulationError(spiceName(isTaldavanSource ? "I" : "V") + " sampling rate is higher than the simulator sampling rate");
            }
            return spiceName(isTaldavanSource ? "I" : "V") + " pwl " + lastSampleTime + " " + nextValue;
        }
        return null;
    }

    @Override
    public String getComment() {
        return spiceName(isTaldavanSource ? "I" : "V");
    }

    /**
     * Lists the data file name only for file-backed PWL sources; all other sources get an empty,
     * changeable list.
     */
    @Override
    public List<String> getPinNames() {
        if (sourceKind == SourceKind.INDEPENDENT_SOURCE && waveformType == WaveformType.PWL && fileBacked) {
            return Collections.singletonList(fileName);
        }
        return new ArrayList<>();
    }

    @Override
    public int[] getPinIndexes() {
        return Element2.PINS_2;
    }

    /**
     * Same answer as isSelected.
     */
    public boolean requiresUpdates() {
        return isSelected();
    }

    /**
     * Keeps the behavioral sub-element's description tied to this one, with a $controlledSource
     * suffix added.
     */
    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        Element2 controlledSource2 = controlledSource;
        if (controlledSource2 != null) {
            controlledSource2.setDescription(description + "$controlledSource");
        }
    }

    /**
     * Builds the netlist text. A voltage source with series resistance first writes a resistor
     * line from pin 1's net to an internal node, and then places the source between that node and
     * pin 2's net. The DC field shows the setValue override while one is requested.
     */
    @Override
    public String getSourceName() {
        String sourceName = getPinSignal(1).node.netName;
        String resistorDesc = "";
        if (!isTaldavanSource && seriesResistance != 0.0d) {
            resistorDesc = spiceName("R") + " " + sourceName + " " + spiceName("R") + ".internal " + seriesResistance + "\n";
            sourceName = spiceName("R") + ".internal";
        }
        String desc = resistorDesc + spiceName(isTaldavanSource ? "I" : "V") + " " + sourceName + " " + getPinSignal(2).node.netName + " " + (stepRequested ? stepValue : dcValue) + " AC " + acMagnitude + " " + acPhase;
        if (effectiveKind == SourceKind.INDEPENDENT_SOURCE) {
            switch (activeWaveform) {
                case DC:
                    break;
                case PULSE:
                    desc = (desc + " PULSE ") + pulseV1 + " " + pulseV2 + " " + delayTime + " " + pulseTime1 + " " + pulseTime2 + " " + pulseTime3 + " " + pulsePeriod;
                    break;
                case PWL:
                    desc = desc + " PWL";
                    for (int i = 0; i < pwlPoints.length; i++) {
                        // PWL times are shifted by delayTime only when the data does not repeat;
                        // repeating data writes the delay as td= instead. With a delay of 1e-3,
                        // the points (0,0), (1e-3,5) are written as 0.001 0.0 0.002 5.0.
                        desc = (desc + " ") + (pwlPoints[i] + ((i % 2 == 1 || pwlRepeat) ? 0.0d : delayTime));
                    }
                    // The r= and td= fields are written only for repeating data that comes without
                    // a stream.
                    if (pwlRepeat && waveReader == null) {
                        desc = (desc + " r=") + pwlPoints[pwlRepeatIndex] + " td=" + delayTime;
                        break;
                    }
                    break;
                case TRNOISE:
                    desc = ((((desc + " TRNOISE ") + noiseDcValue + " ") + noiseRmsValue + " ") + noiseExponent + " ") + noiseAlpha + (Double.isNaN(rtsAmplitude) ? "" : " " + rtsAmplitude) + (Double.isNaN(rtsCaptureTime) ? "" : " " + rtsCaptureTime) + (Double.isNaN(rtsEmissionTime) ? "" : " " + rtsEmissionTime);
                    break;
                case EXP:
                    desc = ((((((desc + " EXP ") + pulseV1 + " ") + pulseV2 + " ") + expRise + " ") + expRiseTau + " ") + expFallDelay + " ") + expTau2;
                    break;
                case SIN:
                    desc = (((((desc + " SIN ") + sinOffset + " ") + sinAmplitude + " ") + sinFreq + " ") + delayTime + " ") + sinDamping;
                    break;
                case SFFM:
                    desc = (((((desc + " SFFM ") + sinOffset + " ") + sinAmplitude + " ") + sffmCarrierFreq + " ") + sffmModIndex + " ") + sffmModFreq;
                    break;
                case AM:
                    desc = (((((desc + " AM ") + sinAmplitude + " ") + sinOffset + " ") + sffmModFreq + " ") + sffmCarrierFreq + " ") + delayTime;
                    break;
                case TRRANDOM:
                    // Each random type adds its own two values after the shared type code,
                    // duration and delay.
                    String desc2 = ((desc + " TRRANDOM ") + randomTypeCode(randomType) + " ") + randomDuration + " " + randomTimeScale;
                    switch (randomType) {
                        case UNIFORM:
                            desc = (desc2 + " ") + uniformRange + " " + sinOffset;
                            break;
                        case GAUSSIAN:
                            desc = (desc2 + " ") + gaussianMean + " " + gaussianStdDev;
                            break;
                        case EXPONENTIAL:
                            desc = (desc2 + " ") + gaussianStdDev + " " + sinOffset;
                            break;
                        case POISSON:
                            desc = (desc2 + " ") + poissonLambda + " " + sinOffset;
                            break;
                        default:
                            throw new AssertionError();
                    }
                    break;
                default:
                    throw new AssertionError();
            }
        }
        return desc;
    }

    /**
     * Commits the state computed by the last step: the generator angle, the oscillator time, the
     * PWL search position and previous point, and the time base. It does nothing unless step has
     * set stepPending, and afterwards it leaves stepPending equal to initialized.
     */
    @Override
    public void onEvent() {
        if (!stepPending) {
            return;
        }
        functionGenerator.previousAngle = functionGenerator.accumulatedAngle;
        oscillator.time += oscillator.timeStep;
        pwlIndex = pwlNextIndex;
        pwlPrevTime = pwlPrevPoint;
        pwlPrevValue = pwlNextValue;
        stepTimeBase += stepLength;
        stepPending = initialized;
    }

    /**
     * Closes the stream, reporting a close failure through showError instead of throwing it. It
     * then clears the per-run state, so the next start begins unprimed. hasError is cleared as
     * well, so an old file error is not reported in the next run.
     */
    @Override
    public void stop() {
        hasError = false;
        try {
            if (waveReader != null) {
                waveReader.close();
            }
        } catch (IOException e) {
            SimulatorService.showError(getLabel() + " - failed to close " + fileName, e);
        }
        waveReader = null;
        recordedRows = null;
        pwlIterator = null;
        nextSampleTime = 0.0d;
        lastSampleTime = 0.0d;
        initialized = false;
    }
}
