package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * BluetoothWaitingNotifier - Waiting state notifier
 *
 * This Runnable notifies users when a Bluetooth serial port
 * is waiting for a device connection. Outputs console message
 * "[label]: Waiting for bluetooth device connection".
 */
public final class BluetoothWaitingNotifier implements Runnable {

    /** Bluetooth serial port element */
    public final SerialPortModel device;

    /**
     * Execute Bluetooth waiting notification.
     * Posts message: "[PortLabel]: Waiting for bluetooth device connection"
     */
    public final void run() {
        // The label is read when the handler runs, so a label changed before then shows in the
        // message.
        SimulatorService.showMessage(this.device.getLabel() + ": Waiting for bluetooth device connection");
    }

    /**
     * Constructor
     * @param bluetooth_port Bluetooth serial port element
     */
    public BluetoothWaitingNotifier(SerialPortModel bluetooth_port) {
        // Keeps a reference to the port, which stays reachable for as long as this runnable is
        // queued.
        this.device = bluetooth_port;
    }
}
