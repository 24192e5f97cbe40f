/*
 * Runs once a GATT descriptor write completes. On success it turns on notifications for the serial
 * service's read characteristic by writing its Client Characteristic Configuration Descriptor
 * (UUID 0x2902) with the enable-notification value. It then posts the device's gattWriteTask on
 * the main handler after 100 ms. A failing status is only logged and nothing is posted. Once the
 * device has no GATT object, the task does nothing at all.
 */
package app.automaton.cell;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.UUID;

public final class DescriptorWriteTask implements Runnable {
	public final SerialPortModel.Connection.GattCallback callback;
    public final int status;

    public DescriptorWriteTask(SerialPortModel.Connection.GattCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public final void run() {
        SerialPortModel.Connection.GattCallback callback = this.callback;
		int status = this.status;

		BluetoothGatt gatt = callback.outer.device.gatt;
        // Without a GATT object the task does nothing, not even the re-post of gattWriteTask.
        if (gatt != null) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                SimulatorService.instance.logger.addLine("onDescriptorRead error: status = " + status);
            } else {

                BluetoothGattService service = gatt.getService(SerialPortModel.SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(SerialPortModel.READ_CHARACTERISTIC_UUID);
                service.getCharacteristic(SerialPortModel.WRITE_CHARACTERISTIC_UUID);
                UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A false return from writeDescriptor is logged, but the re-post below still
                // happens.
                if (!callback.outer.device.gatt.writeDescriptor(descriptor)) {
                    SimulatorService service1 = SimulatorService.instance;
                    service1.logger.addLine("bluetoothGatt.writeDescriptor(bluetoothGattDescriptor) == false");
                }

                SerialPortModel device = callback.outer.device;
                device.mainHandler.postDelayed(device.gattWriteTask, ((long)100));
            }
        }
    }
}
