package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * Logs an overrun error with the device label. Nothing is logged when no service instance exists.
 */
public final class OverrunErrorHandler implements b.b.b.i.e_2 {

	public final BluetoothSerialDevice device;

	public final void a() {

		BluetoothSerialDevice device = this.device;
		SimulatorService service = SimulatorService.instance;
		if (service != null) {
			service.messageLog.add(device.getLabel() + " - Overrun error");
		}
	}

	public OverrunErrorHandler(BluetoothSerialDevice device) {
		this.device = device;
	}
}
