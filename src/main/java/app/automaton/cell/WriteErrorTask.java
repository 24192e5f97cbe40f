/*
 * Carries an IOException from the device's write stream to a later run. When run, it shows an
 * error naming the device and the exception message through SimulatorService.showError.
 */
package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class WriteErrorTask implements Runnable {
	public final SerialPortModel.WriteStream stream;
    public final IOException exception;

    public WriteErrorTask(SerialPortModel.WriteStream stream, IOException exception) {
        this.stream = stream;
        this.exception = exception;
    }

    @Override
    public final void run() {
        SerialPortModel.WriteStream stream = this.stream;
        IOException exception = this.exception;
        
        SimulatorService service = SimulatorService.instance;
		SimulatorService.showError(stream.device.getLabel() + " IOException writing to " + "Bluetooth" + " OutputStream: " + exception.getMessage());
	}

}
