/*
 * Runnable that shows a message with the device's label and the text of the IOException raised
 * while closing its Bluetooth server socket.
 */
package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

/** Displays an error closing the Bluetooth server socket */
public final class ServerCloseErrorTask implements Runnable
{
	public final SerialPortModel device;
	public final IOException cause;
	
	
	public ServerCloseErrorTask(SerialPortModel device, IOException cause)
	{
		this.device = device;
		this.cause = cause;
	}
	
	
	@Override
	public final void run()
	{
		SimulatorService.showMessage(device.getLabel() + " - IoException closing Bluetooth server socket: " + cause.getMessage());
	}
}
