/*
 * Carries an IOException from the device's read stream to a later run. When run, it shows an error
 * naming the device and the exception message through SimulatorService.showError.
 */
package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

public final class ReadErrorTask implements Runnable {
	public final SerialPortModel.ReadStream stream;
	public final IOException exception;

	public ReadErrorTask(SerialPortModel.ReadStream stream, IOException exception) {
		this.stream = stream;
		this.exception = exception;
	}

    @Override
    public final void run() {
		SerialPortModel.ReadStream stream = this.stream;
        IOException exception = this.exception;
        
        SimulatorService service = SimulatorService.instance;
        SimulatorService.showError(stream.device.getLabel() + " IOException reading from " + "Bluetooth" + " InputStream: " + exception.getMessage());
    }

}
