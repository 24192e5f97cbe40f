/*
 * A speaker element that acts in the circuit as a fixed resistance between pins 1 and 2. On each
 * event it feeds the energy on those pins into a HarmonicAnalyzer. A background thread builds
 * audio from the analyzer's tracked frequency and harmonic coefficients and streams it as 16-bit
 * PCM. start parses the sample rate and launches the thread. The volatile playing flag ends the
 * loop; suspend only clears it, while stop also joins the thread. The thread reads harmonics,
 * phase, amplitude and fullScale, which the simulation side sets through loadParameters, step,
 * onEvent and setRange.
 */
package app.sim.element;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import app.sim.element.BuzzerElement;
import app.automaton.EventElement;
import app.automaton.NetworkPort;
import app.automaton.SimulationError;
import app.automaton.ValueSource;
import app.circuit.element.HarmonicAnalyzer;
import circuit.element.AudioSourceElement;
import circuit.element.StringAttributeValue;

import com.taldavan.circuitsafari.SimulatorService;

	public class Speaker extends BuzzerElement implements NetworkPort, EventElement, ValueSource {
	
		public HarmonicAnalyzer harmonics = new HarmonicAnalyzer(1);
		public volatile boolean playing;
		public volatile double resistance;
		public Thread playbackThread;
		public double amplitude, fullScale, phase;
		public StringAttributeValue sampleRateProperty;
		public int sampleRate;
		public ChannelMode channelMode;
	
		@Override
		public void loadParameters() {
			AudioSourceElement model = (AudioSourceElement)node;
			resistance = model.impedance.numericValue;
			double volume = model.volume.numericValue;
			// Maps volume piecewise. Below 50 it scales by 0.2, giving 0 to 10. From 50 it rises
			// linearly from 10 to 100 at volume 100. For example, 75 gives 10 + 25*9/5 = 55.
			amplitude = (volume < 50)? 0.2*volume: 10 + (volume - 50)*9/5;
			fullScale = model.peakVoltage.numericValue;
			sampleRateProperty = model.samplingRate;
			// The analyzer is rebuilt only when the harmonic count changes. Otherwise it is
			// reconfigured in place.
			if (model.highestHarmonic != harmonics.harmonicCount)
				harmonics = new HarmonicAnalyzer(model.highestHarmonic);
			harmonics.setSampleCount(model.filterOrder);
			harmonics.setStepSize(model.minimumFrequency.numericValue);
			harmonics.proportionalGain = model.phaseGain.numericValue;
			channelMode = model.channelMode;
		}
	
		@Override
		public void start(boolean localSimulator) throws SimulationError {
			if (!localSimulator)
				throw new SimulationError(getLabel() + ": The speaker must run in the local simulator");
			try {
				// The sample rate text is parsed here, not in loadParameters, and bad text becomes
				// a SimulationError.
				sampleRate = Integer.parseInt(sampleRateProperty.displayText);
			} catch (NumberFormatException ne) {
				throw new SimulationError(getLabel() + " - NumberFormatException: " + ne.getMessage());
			}
			playing = true;
			playbackThread = new Thread(new AudioPlaybackTask());
			playbackThread.start();
		}
	
		@Override
		public void step(double timeStep) {
			harmonics.timeStep = timeStep;
		}
	
		@Override
		public void onEvent() {
			harmonics.setReading(getPinEnergy(1, 2));
		}
	
		@Override
		public double getResistance(int terminal1, int terminal2) {
			return resistance;
		}
	
		@Override
		public boolean isConnected(int tc1, int tc2) {
			return true;
		}
	
		@Override
		public void suspend() {
			playing = false;
		}
	
		@Override
		public void resume() {
			// After suspend, the old thread may still be leaving its loop. Joining it first keeps
			// two playback threads from running together.
			if (!playing) {
				if (playbackThread != null) {
					try {
						playbackThread.join();
					} catch (InterruptedException e) {
						throw new AssertionError();
					}
				}
				playing = true;
				playbackThread = new Thread(new AudioPlaybackTask());
				playbackThread.start();
			}
		}
	
		public class AudioPlaybackTask implements Runnable {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				// One size serves as both the AudioTrack buffer size and the length of the sample
				// array.
				final int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, (channelMode == ChannelMode.MONO)? AudioFormat.CHANNEL_OUT_MONO: AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
				try {
					final AudioAttributes attr = new AudioAttributes.Builder()
						.setLegacyStreamType(AudioManager.STREAM_MUSIC)
						.build();
					final AudioFormat format = new AudioFormat.Builder()
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
						.setSampleRate(sampleRate)
						.setChannelMask((channelMode == ChannelMode.MONO)? AudioFormat.CHANNEL_OUT_MONO: AudioFormat.CHANNEL_OUT_STEREO)
						.build();
					AudioTrack audioTrack = new AudioTrack(attr, format, minimumBufferSize,
							AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
					short[] audioSamples = new short[minimumBufferSize];
					audioTrack.play();
		
					while (playing) {
						// In stereo, each pass fills one frame of two shorts, so i steps by 2.
						for (int i = 0; i < minimumBufferSize; i += (channelMode == ChannelMode.MONO)? 1: 2) {
		
							// Phase advances in degrees per sample. For example, 440 Hz at 44100
							// Hz adds about 3.59 degrees.
							phase += harmonics.trackedFrequency*360/sampleRate;
							phase %= 360;
							double waveform = 0;
		
							// Synthesizing waveforms
							for(int j = 0; j < harmonics.harmonicCount; j++)
				                if ((j + 1)*harmonics.trackedFrequency < sampleRate/2) {
									// Only harmonics below half the sample rate reach here. At
									// 44100 Hz with a 5000 Hz fundamental, the fifth harmonic
									// (25000 Hz) is skipped.
									if (harmonics.sinCoeffs[j] != 0)
										waveform += harmonics.sinCoeffs[j]*Math.sin(phase*(j + 1)*Math.PI/180.0);
									if (harmonics.cosCoeffs[j] != 0)
										waveform += harmonics.cosCoeffs[j]*Math.cos(phase*(j + 1)*Math.PI/180.0);
		                		}
		
		            		// waveform is scaled against fullScale, and amplitude acts as a
		            		// percentage. A waveform equal to fullScale at amplitude 100 gives
		            		// Short.MAX_VALUE, and larger values are clamped.
		            		double outputPcm =  waveform*amplitude*Short.MAX_VALUE/100.0/fullScale;
		            		if (outputPcm > Short.MAX_VALUE)
		            			outputPcm = Short.MAX_VALUE;
		           			else if(outputPcm < Short.MIN_VALUE)
		           				outputPcm = Short.MIN_VALUE;
							short sampleValue = (short)Math.round(outputPcm);
			        		// LEFT puts the sample in the first slot of the frame. Any other
			        		// non-mono mode puts it in the second slot.
			        		if(channelMode == ChannelMode.MONO)
			        			audioSamples[i] = sampleValue;
			        		else if (channelMode == ChannelMode.LEFT) {
			        			audioSamples[i] = sampleValue;
			        			audioSamples[i + 1] = 0;
			        		} else {
								audioSamples[i] = 0;
			        			audioSamples[i + 1] = sampleValue;
			        		}
						}
		    			audioTrack.write(audioSamples, 0, minimumBufferSize);
					}
					// Reached once playing turns false and the current buffer has been written.
					audioTrack.stop();
					audioTrack.release();
				} catch (IllegalArgumentException e) {
					// The error is posted to the service handler so that it is shown on that
					// handler's thread, not the audio thread.
					SimulatorService.instance.handler.post(new Runnable() {
						@Override
						public void run() {
							SimulatorService.showError(getLabel() + " - " + e.getMessage(), e);						}
					});
				}
			}
		}
	
		@Override
		public void stop() {
			if (playing) {
				playing = false;
				try {
					playbackThread.join();
				} catch (InterruptedException e) {
					throw new AssertionError();
				}
			}
		}
	
		@Override
		public void setRange(double range1, double range2) {
			harmonics.setRange(range1, range2);
			// Phase restarts at 0 whenever the range is set.
			phase = 0;
		}
		@Override
		public double getValue2() {
			return resistance;
		}

		@Override
		public String getFileName() {
			// A zero resistance yields no entry.
			return (resistance == 0)? null: spiceName("R") + " resistance " + resistance;
		}

		@Override
		public String getSourceName() {
			// Uses the VR prefix when the resistance is 0 and R otherwise, followed by the two net
			// names and the resistance.
			return spiceName((resistance == 0)? "VR": "R") + " " + getPinSignal(1).node.netName + " " + getPinSignal(2).node.netName + " " + resistance;
		}

		@Override
		public String getType() {
			return "SPEAKER";
		}

		@Override
		public Object clone() {
			Speaker copy = (Speaker)super.clone();
			// The copy gets its own analyzer instead of sharing the original's.
			copy.harmonics = (HarmonicAnalyzer)harmonics.clone();
			return copy;
		}
	}
