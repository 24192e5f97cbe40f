/*
 * Runnable that reports an error for a recording task by showing the label of the task's owner
 * followed by the exception message.
 */
package app.sim.element;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.Objects;

public final class ShowErrorTask implements Runnable {
   public final MicrophoneModel.RecordingTask recording;
   public final IllegalArgumentException error;

   public ShowErrorTask(MicrophoneModel.RecordingTask recording, IllegalArgumentException error) {
      this.recording = recording;
      this.error = error;
   }

   @Override
   public final void run() {
      MicrophoneModel.RecordingTask task = this.recording;
      IllegalArgumentException error = this.error;
      // Fails with a NullPointerException if built without a recording task.
      Objects.requireNonNull(task);
      SimulatorService service = SimulatorService.instance;
      SimulatorService.showMessage(task.outer.getLabel() + " - " + error.getMessage());
   }
}
