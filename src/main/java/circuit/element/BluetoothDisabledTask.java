/*
 * Shared Runnable that, when run, shows through the simulator service singleton that the Bluetooth
 * adapter is not enabled.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

public final class BluetoothDisabledTask implements Runnable {
    public static final BluetoothDisabledTask INSTANCE = new BluetoothDisabledTask();

    @Override
    public final void run() {
        IntegerParam setting = SerialPortElement.interfaceNumberSetting;
        SimulatorService.instance.showMessage("Bluetooth adapter is not enabled");
    }
}
