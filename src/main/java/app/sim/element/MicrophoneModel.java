/*
 * Turns live microphone audio into a voltage source in the circuit. A background RecordingTask
 * reads 16-bit mono samples into a HarmonicAnalyzer. On each simulator step, step filters the
 * analyzer's tracked frequency and its per-harmonic sine and cosine coefficients, then rebuilds
 * the waveform at an advancing phase and writes it to output.level. The output source sits in
 * series with the control resistor between the two pins, and the recording thread and step share
 * synth, which the thread may replace. loadParameters must run before start and step, because it
 * sizes the arrays and supplies the sample-rate text.
 */
package app.sim.element;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import app.automaton.CircuitElement;
import app.automaton.CircuitSolver;
import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.NetworkPort;
import app.automaton.PartPin;
import app.automaton.SensorVoltageSource;
import app.automaton.SimulationError;
import app.automaton.SolverException;
import app.circuit.element2.Resistor;
import app.circuit.element.HarmonicAnalyzer;
import app.circuit.element.PhasorElement;
import app.circuit.element.Steppable;
import circuit.element.SpectrumSource;
import circuit.element.StringAttributeValue;
import math.filter.CascadeFilter;
import math.filter.CascadedFilter;
import app.matrix.Complex;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

public class MicrophoneModel extends PhasorElement implements EventElement, NetworkPort, Steppable {
	/**
	 * Peak voltage setting; a summed value of 32767 in step gives an output level of -gain.
	 */
	public double gain;
	
	/**
	 * Sizes the filter and value arrays, and the analyzer that the recording thread builds.
	 */
	public int harmonicCount;
	/**
	 * One filter per harmonic, applied to the analyzer's coefficient of the same index on every
	 * step.
	 */
	public CascadeFilter sinFilters[];
	public CascadeFilter cosFilters[];
	/**
	 * Filtered coefficients from the last step; harmonics outside the usable range are set to
	 * zero.
	 */
	public double sinValues[];
	public double cosValues[];
	/**
	 * Starting value of envelope in setRange, and the step size handed to the analyzer on every
	 * read pass.
	 */
	public double minimumFrequency;
	/**
	 * Output phase in degrees, reduced modulo 360 in step; harmonic i+1 uses (i+1) times this
	 * value.
	 */
	public double phase;
	public int sampleRate;
	public StringAttributeValue sampleRateSetting;
	public double envelope;
	public CascadeFilter envelopeFilter;
	public HarmonicAnalyzer synth;
	/**
	 * Volatile because stop clears it from another thread while the recording loop polls it.
	 */
	public volatile boolean running;
	/**
	 * Stage count for every filter, also passed to the analyzer as its sample count.
	 */
	public int filterOrder;
	public double time;
	/**
	 * Phase saved at the last event; each step adds one step's advance to it, so phase only moves
	 * on when onEvent stores it.
	 */
	public double basePhase;
	
	/**
	 * Ideal source whose level step sets; control adds the impedance setting in series.
	 */
	public SensorVoltageSource output = new SensorVoltageSource();
	public Resistor control = new Resistor(new circuit.element.Resistor());
	public Thread recordThread;
	
	public MicrophoneModel() {
		// Starts with one harmonic so the field is never null; the recording thread replaces it
		// whenever harmonicCount differs.
		synth = new HarmonicAnalyzer(1);
		synth.ideal = true;
		
		children = new CircuitElement[] { this, output, control };
		// Pin 1 goes to source pin 1, and source pin 2 reaches pin 2 through control.
		loops = new PartPin[][] {
				{ new PartPin(this, 1), new PartPin(output, 1) },
				{ new PartPin(output, 2), new PartPin(control, 1) },
				{ new PartPin(this, 2), new PartPin(control, 2) }
		};
		
		// harmonicCount is still 0 here, so the filter arrays start empty; loadParameters rebuilds
		// them once the count is known.
		initFilters(0);
	}
	
	@Override public int[] getPinIndexes() { return Element2.PINS_2; }
	@Override public String getType() { return "MIC"; }
	@Override public boolean isFinished() { return true; }
	
	@Override
	public void stampAc() {
		CircuitSolver.Net pp = getPinSignal(1);
		CircuitSolver.Net pn = getPinSignal(2);
		// With either pin unconnected the scale is zero; otherwise it follows the output branch
		// current.
		if (pp == null || pn == null)
			setScale(0);
		else
			setScale(output.getBranchCurrent());
	}
	
	@Override
	public void stampDc() {
		CircuitSolver.Net pp = getPinSignal(1);
		CircuitSolver.Net pn = getPinSignal(2);
		// An unconnected part zeroes both its scale and its complex value; a connected one passes
		// on the held complexValue.
		if (pp == null || pn == null) {
			setScale(0);
			setComplex2(Complex.ZERO);
		} else
			setComplex2(complexValue);
	}
	
	@Override
	public void loadParameters() {
		super.loadParameters();
		
		// The node must be a SpectrumSource. The sample rate is kept as text and parsed only in
		// start, where bad text becomes a SimulationError.
		SpectrumSource value = (SpectrumSource) this.node;
		gain = value.peakVoltageValue.numericValue;
		control.setResistance(value.impedanceValue.numericValue);
		sampleRateSetting = value.samplingRateValue;
		minimumFrequency = value.minimumFrequencyValue.numericValue;
		harmonicCount = value.highestHarmonicValue;
		// harmonicCount is set before initFilters, which sizes the filter arrays from it.
		sinValues = new double[harmonicCount];
		cosValues = new double[harmonicCount];
		initFilters(value.filterOrderValue);
	}
	
	@Override
	public Object clone() {
		MicrophoneModel elm = (MicrophoneModel) super.clone();
		
		// Points output and control at the elements at the same index in the copy's children.
		for (int i = 0; i < children.length; i++) {
			if (children[i] == output)
				elm.output = (SensorVoltageSource) elm.children[i];
			if (children[i] == control)
				elm.control = (Resistor) elm.children[i];
			if (children[i] == synth)
				elm.synth = (HarmonicAnalyzer) elm.children[i];
		}

		elm.envelopeFilter = (CascadeFilter) this.envelopeFilter.clone();
		// Array clone is shallow, so both instances share the filter objects until the loop below
		// gives this instance new ones.
		elm.sinFilters = sinFilters.clone();
		elm.cosFilters = cosFilters.clone();
		// the copy keeps the original filter objects, this instance continues with fresh clones
		for (int i = 0; i < harmonicCount; i++) {
			sinFilters[i] = (CascadeFilter) sinFilters[i].clone();
			cosFilters[i] = (CascadeFilter) cosFilters[i].clone();
		}

		return elm;
	}
	
	/**
	 * Creates new filters, discarding old state: one envelope filter plus harmonicCount sine and
	 * cosine filters, each with filterOrder stages.
	 */
	public final void initFilters(int filterOrder) {
		this.filterOrder = filterOrder;

		envelopeFilter = new CascadedFilter();
		envelopeFilter.setStageCount(filterOrder);
		sinFilters = new CascadeFilter[harmonicCount];
		cosFilters = new CascadeFilter[harmonicCount];
		for (int i = 0; i < harmonicCount; i++) {
			sinFilters[i] = new CascadedFilter();
			sinFilters[i].setStageCount(filterOrder);
			cosFilters[i] = new CascadedFilter();
			cosFilters[i].setStageCount(filterOrder);
		}
	}
	
	@Override
	public void setRange(double stepSize, double time) {
		// Each run restarts recorded time and clears every filter's history; envelope restarts at
		// minimumFrequency and basePhase keeps the phase the last run ended at.
		this.time = 0;
		synth.setRange(stepSize, time);
		// sampleRate is whatever start last parsed, and zero if start has not yet run.
		synth.sampleRate = sampleRate;
		envelopeFilter.reset();
		for (int i = 0; i < harmonicCount; i++) {
			sinFilters[i].reset();
			cosFilters[i].reset();
		}
		envelope = minimumFrequency;
		basePhase = 0;
		basePhase = phase;
	}

	@Override
	public void start(boolean isLocalHandler) throws SimulationError {
		if (!isLocalHandler)
			throw new SimulationError(getLabel() + ": The microphone must run in the local simulator");

		try {
			// Text such as "44100" parses; "44.1k" throws and is reported together with the part's
			// label.
			sampleRate = Integer.parseInt(sampleRateSetting.displayText);
		} catch (NumberFormatException e) {
			throw new SimulationError(getLabel() + " - NumberFormatException: " + e.getMessage());
		}
		
		boolean havePermission = true;
		// Runtime permission checks apply from API level M; the request is asynchronous, so this
		// start fails and a later start can succeed once the permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (FullscreenActivity.instance.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				androidx.core.app.ActivityCompat.requestPermissions(FullscreenActivity.instance, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
				havePermission = false;
			}
		}
		if (!havePermission)
			throw new SimulationError("Record audio permission is not granted");
		
		// running must be true before the thread starts, or its loop would exit at once.
		running = true;
		recordThread = new Thread(new RecordingTask());
		recordThread.start();
	}

	@Override
	public void step(double timeStep) {
		// The filter frequency scales with the service's timeScale, e.g. a timeScale of 0.01 gives
		// 500.
		double signalFreq = 5.0 / com.taldavan.circuitsafari.SimulatorService.instance.timeScale;
		
		envelopeFilter.setFrequency(signalFreq);
		// Reads synth at call time, so an analyzer swapped in by the recording thread is used from
		// the next step on.
		envelope = envelopeFilter.process(synth.trackedFrequency);
		// Advance in degrees, e.g. an envelope of 440 and a timeStep of 1e-4 give 15.84.
		double phaseDelta = envelope * 360 * timeStep;
		phase = basePhase + phaseDelta;
		phase = phase % 360;
		
		int mainHCnt = synth.harmonicCount;
		int myHCnt = harmonicCount;
		// Only harmonics that both sides have are used, e.g. 8 in the analyzer and 16 here give 8.
		int hCnt = Math.min(mainHCnt, myHCnt);
		
		// harmonics above half the sample rate are not used
		int aliasingMax = (int) (sampleRate / synth.angularFreq / 2.0);
		// For example, a sampleRate of 8000 and an angularFreq of 1000 give (int) 4.0, so at most
		// 4 harmonics.
		hCnt = Math.min(hCnt, aliasingMax);
		
		double out = 0;
		
		// The loop covers all of this part's harmonics so unused ones are reset, and a harmonic
		// that comes back into range starts from cleared filters.
		for (int i = 0; i < myHCnt; i++) {
			if (i < hCnt) {
				sinFilters[i].setFrequency(signalFreq);
				cosFilters[i].setFrequency(signalFreq);
				sinValues[i] = sinFilters[i].process(synth.sinCoeffs[i]);
				cosValues[i] = cosFilters[i].process(synth.cosCoeffs[i]);
				if (sinValues[i] != 0)
					out += sinValues[i] * Math.sin(phase * (i + 1) * Math.PI / 180.0);
				if (cosValues[i] != 0)
					out += cosValues[i] * Math.cos(phase * (i + 1) * Math.PI / 180.0);
			} else {
				sinFilters[i].reset();
				cosFilters[i].reset();
				sinValues[i] = 0;
				cosValues[i] = 0;
			}
		}
		
		// Divides by the 16-bit full scale and inverts the sign, e.g. a sum of 16383.5 with a gain
		// of 2 gives -1.
		output.level = -gain * out / 32767;
	}

	@Override
	public void onEvent() {
		// The next step's advance then starts from where this event left the phase.
		basePhase = phase;
	}

	@Override
	public void stop() {
		// A second stop, or a stop after start failed before setting running, does nothing.
		if (running) {
			running = false;
			try {
				// Waits until the loop sees running as false and its finally block has released
				// the AudioRecord.
				recordThread.join();
			} catch (InterruptedException e) {
				throw new AssertionError();
			}
		}
	}
	
	public class RecordingTask implements Runnable {
		/**
		 * The microphone this task records for; ShowErrorTask reads its label.
		 */
		public final MicrophoneModel outer = MicrophoneModel.this;

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			
			// getMinBufferSize returns bytes; doubled, it sets both the recorder's buffer size and
			// the short array length, so each read asks for that many samples.
			int bufferElementCount = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
			AudioRecord input;
			try {
				input = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferElementCount);
			} catch (IllegalArgumentException e) {
				// The exception is posted as a ShowErrorTask to the service handler, and the task
				// returns without recording.
				com.taldavan.circuitsafari.SimulatorService.instance.handler.post(new ShowErrorTask(this, e));
				return;
			}
			
			short[] buffer = new short[bufferElementCount];
			try {
			input.startRecording();
			while (running) {
				// The analyzer is rebuilt when its harmonic count no longer matches, e.g. after
				// loadParameters changed harmonicCount.
				if (synth.harmonicCount != harmonicCount) {
					synth = new HarmonicAnalyzer(harmonicCount);
					try {
						synth.setPosition(300, 1.0 / sampleRate);
					} catch (SimulationError e) {
						throw new AssertionError();
					} catch (SolverException e) {
						throw new AssertionError();
					}
					synth.sampleRate = sampleRate;
				}
				
				// These settings are pushed on every pass, so changed parameters reach the current
				// analyzer.
				synth.setStepSize(minimumFrequency);
				synth.setSampleCount(filterOrder);

				input.read(buffer, 0, buffer.length);
				for (int i = 0; i < buffer.length; i++) {
					// Each sample is fed with a timeStep of one sample period, e.g. 1/8000 s at
					// 8000, and time grows by the same amount.
					synth.timeStep = 1.0 / sampleRate;
					synth.setReading(buffer[i]);
					time += 1.0 / sampleRate;
				}
			}
			} finally {
			// Runs after stop cleared running, or when recording fails.
			if (input.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				input.stop();
			input.release();
			}
		}
	}
}
