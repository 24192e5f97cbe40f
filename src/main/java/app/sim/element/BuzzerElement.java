/*
 * Presents a buzzer to the circuit as a fixed resistance between pins 1 and 2, while a separate
 * VoltageCurrentSource model produces the sound waveform. start launches a playback thread that
 * steps that inner model once per audio sample and writes the scaled output to an AudioTrack. The
 * circuit side talks to that thread only through fields: onEvent sets active from the pin voltage
 * and flags a restart on a rising edge, suspend and resume save and restore active, and stop
 * clears playing and joins the thread. loadParameters must run before start, because start reads
 * the sample-rate setting it stores.
 */
package app.sim.element;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.SimulationError;
import app.automaton.SolverException;
import app.automaton.VoltageCurrentSource;
import circuit.element.StringAttributeValue;
import circuit.element.VoltageSource3;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.List;

public class BuzzerElement extends Element2 implements EventElement {
   /**
    * Holds the operating voltage despite its name; onEvent uses half of it as the on level.
    */
   public double baseResistance;
   /**
    * Load seen by the circuit, derived in loadParameters as voltage divided by current
    * consumption.
    */
   public double resistance;
   public boolean restartPending;
   public VoltageCurrentSource innerModel;
   public int sampleRate;
   public StringAttributeValue sampleRateSetting;
   public BuzzerElement.ChannelMode channelMode;
   public Thread playbackThread;
   public boolean active;
   public boolean savedActive;
   /**
    * Volatile so the playback loop sees stop clear it.
    */
   public volatile boolean playing;
   public float volumeScale;

   public BuzzerElement() {
      this.innerModel = new VoltageCurrentSource(false);
      this.innerModel.externalSimulator = true;
   }

   @Override
   public void loadParameters() {
      VoltageSource3 settings = (VoltageSource3)this.node;
      this.innerModel.loadParams(settings);
      this.baseResistance = settings.operatingVoltage.numericValue;
      this.sampleRateSetting = settings.samplingRate;
      // Example: an operating voltage of 5 and a current consumption of 0.02 give a resistance of
      // 250.
      this.resistance = this.baseResistance / settings.currentConsumption.numericValue;
      this.channelMode = settings.outputChannelMode;
      double volume = settings.volume.numericValue;
      // Piecewise linear mapping of the volume setting onto the output gain
      if (volume < 50.0D) {
         // Example: volume 40 becomes 8, 50 becomes 10, 75 becomes 55 and 100 becomes 100; the two
         // pieces meet at 10.
         volume *= 0.2D;
      } else {
         volume = (volume - 50.0D) * 9.0D / 5.0D + 10.0D;
      }

      this.volumeScale = (float)volume;
      this.innerModel.setTimeScale(1.0D);
   }

   @Override
   public void start(boolean local) throws SimulationError {
      if (!local) {
         throw new SimulationError(this.getLabel() + ": The buzzer must run in the local simulator");
      } else {
         try {
            // The rate is parsed from the setting's display text, so a non-numeric entry surfaces
            // as a SimulationError naming the element.
            this.sampleRate = Integer.parseInt(this.sampleRateSetting.displayText);
         } catch (NumberFormatException e) {
            throw new SimulationError(this.getLabel() + " - NumberFormatException: " + e.getMessage());
         }

         this.innerModel.start(local);
         this.playing = true;
         this.active = false;
         // The audio thread reads sampleRate, channelMode and volumeScale, so it is started only
         // after they have been set.
         this.playbackThread = new Thread(new PlaybackTask());
         this.playbackThread.start();
      }
   }

   @Override
   public void onEvent() {
      // Example: with an operating voltage of 5, a pin 1 to 2 reading above 2.5 counts as on. The
      // rising edge also asks the audio thread to restart innerModel.
      boolean above = this.getPinEnergy(1, 2) > this.baseResistance / 2.0D;
      if (above && !this.active) {
         this.restartPending = true;
      }

      this.active = above;
   }

   @Override
   public boolean isConnected(int pin1, int pin2) {
      return true;
   }

   @Override
   public void suspend() {
      // Silences output while keeping the state that resume restores.
      this.savedActive = this.active;
      this.active = false;
   }

   @Override
   public boolean checkLocalState() throws SimulationError {
      this.innerModel.checkLocalState();
      return false;
   }

   @Override
   public void resume() {
      this.active = this.savedActive;
   }

   @Override
   public double getResistance(int pin1, int pin2) {
      return this.resistance;
   }

   @Override
   public void setDescription(String label) {
      super.setDescription(label);
      this.innerModel.setDescription(label);
   }

   @Override
   public Object clone() {
      BuzzerElement copy = (BuzzerElement)super.clone();
      // innerModel is cloned separately so that copy and original do not share one model.
      copy.innerModel = (VoltageCurrentSource)this.innerModel.clone();
      return copy;
   }

   @Override
   public List<String> getPinNames() {
      return this.innerModel.getPinNames();
   }

   @Override
   public String getType() {
      return "BUZZER";
   }

   @Override
   public void setRange(double time, double timeStep) {
      // Each new range asks the audio thread to restart innerModel.
      this.restartPending = true;
   }

   @Override
   public void stop() {
      if (this.playing) {
         this.playing = false;

         try {
            // Blocks until the playback thread leaves its loop after its current buffer write.
            // innerModel is stopped only after that, so the thread is no longer stepping it.
            this.playbackThread.join();
         } catch (InterruptedException e) {
            throw new AssertionError();
         }
      }

      this.innerModel.stop();
   }

   @Override
   public String getFileName() {
      // Zero resistance yields no line here and a VR entry in getSourceName; otherwise both
      // produce an R entry with the resistance.
      return this.resistance == 0.0D ? null : this.spiceName("R") + " resistance " + this.resistance;
   }

   @Override
   public String getSourceName() {
      return this.spiceName(this.resistance == 0.0D ? "VR" : "R") + " " + this.getPinSignal(1).node.netName + " " + this.getPinSignal(2).node.netName + " " + this.resistance;
   }

   public class PlaybackTask implements Runnable {
      @Override
      public void run() {
         android.os.Process.setThreadPriority(-16);
         // Mono and the stereo modes use different channel masks; the buffer-size query and the
         // format must agree on the mask.
         int channelMask = BuzzerElement.this.channelMode == BuzzerElement.ChannelMode.MONO ? 4 : 12;
         int bufferSize = AudioTrack.getMinBufferSize(BuzzerElement.this.sampleRate, channelMask, 2);

         try {
            AudioAttributes attributes = (new AudioAttributes.Builder()).setLegacyStreamType(3).build();
            AudioFormat format = (new AudioFormat.Builder()).setEncoding(2).setSampleRate(BuzzerElement.this.sampleRate).setChannelMask(BuzzerElement.this.channelMode != BuzzerElement.ChannelMode.MONO ? 12 : 4).build();
            AudioTrack track = new AudioTrack(attributes, format, bufferSize, 1, 0);
            // One short per sample slot; in stereo modes each pair of slots is one frame.
            short[] buffer = new short[bufferSize];
            track.play();

            ChannelMode mode;
            short sample;
            int step;
            while(BuzzerElement.this.playing) {
               mode = BuzzerElement.this.channelMode;

               // Stereo modes fill interleaved left/right sample pairs
               for(int i = 0; i < bufferSize; i += step) {
                  try {
                     step = 1;
                     // Restarting here keeps all stepping and resetting of innerModel on this
                     // thread while playback runs.
                     if (BuzzerElement.this.restartPending) {
                        BuzzerElement.this.restartPending = false;

                        try {
                           BuzzerElement.this.innerModel.stop();
                           BuzzerElement.this.innerModel.start(true);
                           BuzzerElement.this.innerModel.checkLocalState();
                           BuzzerElement.this.innerModel.setPosition(0.0D, 0.0D);
                        } catch (SolverException e) {
                           e.printStackTrace();
                           throw new AssertionError();
                        }
                     }

                     BuzzerElement owner = BuzzerElement.this;
                     // Advances innerModel by one sample period, for example 1/44100 s at a 44100
                     // rate.
                     owner.innerModel.step(1.0D / (double)owner.sampleRate);
                  } catch (SimulationError e) {
                     SimulatorService service = SimulatorService.instance;
                     Runnable report = new Runnable() {
                        @Override
                        public void run() {
                           SimulatorService current = SimulatorService.instance;
                           SimulatorService.showMessage(BuzzerElement.this.getLabel() + ": " + e.getMessage());
                        }
                     };
                     // The message is shown through the service handler. playing is cleared and
                     // the fill loop exits, so the partly filled buffer is still written, the
                     // outer loop ends, and the track is stopped and released.
                     service.handler.post(report);
                     e.printStackTrace();
                     BuzzerElement.this.playing = false;
                     break;
                  }

                  BuzzerElement.this.innerModel.onEvent();
                  if (BuzzerElement.this.active) {
                     // Example: volumeScale 55 and outputValue 1.0 give round(55 * 32767 / 100) =
                     // 18022.
                     int level = (int)Math.round((double)BuzzerElement.this.volumeScale * BuzzerElement.this.innerModel.outputValue * 32767.0D / 100.0D);
                     sample = (short)level;
                  } else {
                     sample = 0;
                  }

                  // LEFT puts the sample in the first slot of each pair and RIGHT in the second,
                  // with the other slot zeroed.
                  if (mode == BuzzerElement.ChannelMode.MONO) {
                     buffer[i] = sample;
                  } else if (mode == BuzzerElement.ChannelMode.LEFT) {
                     buffer[i] = sample;
                     buffer[i + 1] = 0;
                  } else {
                     buffer[i] = 0;
                     buffer[i + 1] = sample;
                  }

                  if (mode != BuzzerElement.ChannelMode.MONO) {
                     // step is set after filling, so stereo modes advance the index past the pair
                     // just written.
                     step = 2;
                  }
               }

               track.write(buffer, 0, bufferSize);
            }

            track.stop();
            track.release();
         } catch (IllegalArgumentException e) {
            SimulatorService service = SimulatorService.instance;
            Runnable report = new Runnable() {
               @Override
               public void run() {
                  SimulatorService current = SimulatorService.instance;
                  SimulatorService.showMessage(BuzzerElement.this.getLabel() + " - " + e.getMessage());
               }
            };
            service.handler.post(report);
         }
      }
   }

   public enum ChannelMode {
      LEFT,
      RIGHT,
      MONO;
   }
}
