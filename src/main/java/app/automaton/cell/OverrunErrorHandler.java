/*
 * Logs an overrun error reported by the USB serial driver under the device's label; when no
 * simulator service instance exists, the report is dropped.
 */
package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

public final class OverrunErrorHandler implements com.felhr.usbserial.UsbSerialInterface.UsbOverrunCallback {

	public final SerialPortModel device;

	public final void onOverrunError() {

		SerialPortModel device = this.device;
		SimulatorService service = SimulatorService.instance;
		if (service != null) {
			service.logger.addLine(device.getLabel() + " - Overrun error");
		}
	}

	public OverrunErrorHandler(SerialPortModel device) {
		this.device = device;
	}
}
