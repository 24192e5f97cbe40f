package app.automaton.cell;

/**
 * Hears a break from the USB serial driver; the model drives it once on its break interrupt line
 * (line E) at the next valid edge.
 */
public class ServiceHolderA implements com.felhr.usbserial.UsbSerialInterface.UsbBreakCallback {

    public final SerialPortModel device;

	public ServiceHolderA(SerialPortModel device) {
		this.device = device;
	}

	@Override
	public void onBreakInterrupt() {
		device.lineEFlag = true;
	}

}
