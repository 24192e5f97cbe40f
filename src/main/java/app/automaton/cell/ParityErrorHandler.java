/*
 * Logs a parity error reported by the USB serial driver under the device's label; when no
 * simulator service instance exists, the report is dropped.
 */
package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

public final class ParityErrorHandler implements com.felhr.usbserial.UsbSerialInterface.UsbParityCallback {

    public final SerialPortModel device;

	public final void onParityError() {

        SerialPortModel device = this.device;
		SimulatorService service = SimulatorService.instance;
        if (service != null) {
            service.logger.addLine(device.getLabel() + " - Parity error");
        }
    }

	public ParityErrorHandler(SerialPortModel device) {
        this.device = device;
    }
}
