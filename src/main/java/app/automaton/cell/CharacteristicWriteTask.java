/*
 * Handles a finished BLE characteristic write, using the GATT status captured when the task was
 * built. A failing status is logged through the simulator's logger. The device's gattWriteTask is
 * then posted on its main handler with no delay, but only while the device still has a GATT
 * object. A failure is therefore only logged and does not hold back the next task.
 */
package app.automaton.cell;

import android.bluetooth.BluetoothGatt;

import com.taldavan.circuitsafari.SimulatorService;

public final class CharacteristicWriteTask implements Runnable {
	public final SerialPortModel.Connection.GattCallback callback;
    public final int status;

    public CharacteristicWriteTask(SerialPortModel.Connection.GattCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public final void run() {
		SerialPortModel.Connection.GattCallback callback = this.callback;
		int status = this.status;
    	
    	if (status != BluetoothGatt.GATT_SUCCESS) {
                switch (status) {
                    case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                        SimulatorService service = SimulatorService.instance;
                        service.logger.addLine("onCharacteristicWrite error: status = GATT_WRITE_NOT_PERMITTED");
                        break;
                    default:
                        service = SimulatorService.instance;
                        service.logger.addLine("onCharacteristicWrite error: status = " + status);
                        break;
                }

            }

		SerialPortModel device = callback.outer.device;

            // With no GATT object left nothing is posted, so the chain of write tasks ends here.
            if (device.gatt != null)
                device.mainHandler.postDelayed(device.gattWriteTask, 0L);
    }
}
