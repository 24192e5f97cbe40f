package app.automaton.cell;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * BluetoothConnectedNotifier - Connection state notifier
 *
 * This Runnable notifies users when a Bluetooth serial port
 * connects to a device.
 * Outputs console message "[label]: Connected to Bluetooth device".
 */
public final class BluetoothConnectedNotifier implements Runnable {

    /** Bluetooth serial port element */
    public final SerialPortModel device;

    /**
     * Execute Bluetooth connection notification.
     * Posts message: "[PortLabel]: Connected to Bluetooth device"
     */
    public final void run() {
        // The label is read when the handler runs, so a label changed before then shows in the
        // message.
        SimulatorService.showMessage(this.device.getLabel() + ": Connected to Bluetooth device");
    }

    /**
     * Constructor
     * @param bluetooth_element Bluetooth serial port element
     */
    public BluetoothConnectedNotifier(SerialPortModel bluetooth_element) {
        // Keeps a reference to the port, which stays reachable for as long as this runnable is
        // queued.
        this.device = bluetooth_element;
    }
}
