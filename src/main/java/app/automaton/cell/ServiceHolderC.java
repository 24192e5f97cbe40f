package app.automaton.cell;

/**
 * Hears the CTS level from the USB serial driver; the model drives it on line A.
 */
public class ServiceHolderC implements com.felhr.usbserial.UsbSerialInterface.UsbCTSCallback {

	public final SerialPortModel device;

	public ServiceHolderC(SerialPortModel device) {
		this.device = device;
	}

	@Override
	public void onCTSChanged(boolean state) {
		device.lineAFlag = state;
	}
}
