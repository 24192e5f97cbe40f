package app.automaton.cell;

/**
 * Hears the DSR level from the USB serial driver; the model drives it on line B.
 */
public class ServiceHolderB implements com.felhr.usbserial.UsbSerialInterface.UsbDSRCallback {

	public final SerialPortModel device;

	public ServiceHolderB(SerialPortModel device) {

		this.device = device;

	}

	@Override
	public void onDSRChanged(boolean state) {
		device.lineBFlag = state;
	}
}
