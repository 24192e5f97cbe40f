/*
 * Wraps an IoTask with progress reporting. It runs the task on the current thread and then posts
 * one follow-up to the service handler: CloseDialogTask on success, FileNotFoundTask for a missing
 * file, ImportErrorReporter for any other IOException.
 */
package app.tasks;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class LoadAndNotifyTask implements Runnable {
  public final SimulatorService service;

  public final SimulatorService.IoTask action;

  public final ProgressDialogHelper progress;

  public LoadAndNotifyTask(final SimulatorService service,
      final SimulatorService.IoTask action, final ProgressDialogHelper progress) {
    this.service = service;
    this.action = action;
    this.progress = progress;
  }

  @Override
  public final void run() {
    final SimulatorService service = this.service;
    final SimulatorService.IoTask action = this.action;
    final ProgressDialogHelper progress = this.progress;

    try {
      action.run();
      // The close is posted only after action.run returns normally, so a failure never posts both
      // the close and an error task.
      service.handler.post(new CloseDialogTask(progress));
    } catch (FileNotFoundException e) {
      service.handler.post(new FileNotFoundTask(progress));
    } catch (IOException e) {
      service.handler.post(new ImportErrorReporter(progress, e));
    }
  }
}
