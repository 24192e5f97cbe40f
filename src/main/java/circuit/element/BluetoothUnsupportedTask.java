/*
 * Shared Runnable that, when run, shows through the simulator service singleton that the device
 * does not support Bluetooth.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

public final class BluetoothUnsupportedTask implements Runnable {
    public static final BluetoothUnsupportedTask INSTANCE = new BluetoothUnsupportedTask();

    @Override
    public final void run() {
        IntegerParam setting = SerialPortElement.interfaceNumberSetting;
        SimulatorService.instance.showMessage("Device does not support Bluetooth");
    }
}
