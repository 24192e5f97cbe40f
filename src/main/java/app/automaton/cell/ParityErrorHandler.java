package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * Logs a parity error with the device label. Nothing is logged when no service instance exists.
 */
public final class ParityErrorHandler implements b.b.b.i.f_2 {

    public final BluetoothSerialDevice device;

	public final void a() {

        BluetoothSerialDevice device = this.device;
		SimulatorService service = SimulatorService.instance;
        if (service != null) {
            service.messageLog.add(device.getLabel() + " - Parity error");
        }
    }

	public ParityErrorHandler(BluetoothSerialDevice device) {
        this.device = device;
    }
}
