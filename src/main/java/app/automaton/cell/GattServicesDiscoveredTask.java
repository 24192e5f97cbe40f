/*
 * Runs on one services-discovered report for the connection held by the callback's
 * SerialPortModel. On success it logs every service, characteristic and descriptor of the GATT
 * connection, with property flags and any cached values. It then looks up the UART service by
 * SerialPortModel.SERVICE_UUID, enables notification on the read characteristic and reads that
 * characteristic's configuration descriptor. A failed status, or a missing UART service, sets
 * failed and errorMessage on the model. connecting is cleared on failure and after the UART
 * lookup, but not when the model has no gatt.
 */
package app.automaton.cell;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.automaton.cell.SerialPortModel.Connection.GattCallback;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.UUID;

	// Logs the discovered GATT services and sets up the UART service.
	public final class GattServicesDiscoveredTask implements Runnable {
		public final GattCallback gattCallback;
		public final int status;
	
		public GattServicesDiscoveredTask(GattCallback gattCallback, int status) {
			this.gattCallback = gattCallback;
			this.status = status;
		}
	
	    @Override
	    public final void run() {
	    	// On a failed discovery a log line is written, the connection is marked failed and
	    	// connecting ends.
	    	if (status != 0) {
	    		SimulatorService.instance.logger.log("onServicesDiscovered error: status = " + status);
	    		SerialPortModel failedElement = gattCallback.getElement();
	    		failedElement.failed = true;
	    		failedElement.errorMessage = "Service discovery on the specified device failed.";
	    		failedElement.connecting = false;
	    	} else {
	    		SimulatorService.instance.logger.log("onServicesDiscovered: success");
	    		// If gatt is null, nothing further happens and connecting keeps its current value.
	    		BluetoothGatt bluetoothGatt = gattCallback.getElement().gatt;
	    		if (bluetoothGatt != null) {
	    			for (BluetoothGattService service : bluetoothGatt.getServices()) {
	    				SimulatorService.instance.logger.log("Service UUID: " + service.getUuid().toString());
	    				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
	    					SimulatorService.instance.logger.log("   Characteristic UUID: " + characteristic.getUuid().toString());
	    					// properties is a bit mask, and each flag is tested on its own, so one
	    					// characteristic can log several names. For example, 0x12 logs NOTIFY
	    					// and READ.
	    					int properties = characteristic.getProperties();
	    					SimulatorService.instance.logger.log("      " + String.format("Properties: %x", properties));
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
	    						SimulatorService.instance.logger.log("         BROADCAST");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0)
	    						SimulatorService.instance.logger.log("         EXTENDED_PROPS");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
	    						SimulatorService.instance.logger.log("         INDICATE");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
	    						SimulatorService.instance.logger.log("         NOTIFY");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
	    						SimulatorService.instance.logger.log("         READ");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)
	    						SimulatorService.instance.logger.log("         SIGNED_WRITE");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
	    						SimulatorService.instance.logger.log("         WRITE");
	    					if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
	    						SimulatorService.instance.logger.log("         WRITE_NO_RESPONSE");
	    					// getValue gives the cached value, which can be null if nothing has
	    					// been read yet. Each byte is logged on its own line as two hex
	    					// digits.
	    					if (characteristic.getValue() != null) {
	    						for (byte value : characteristic.getValue())
	    							SimulatorService.instance.logger.log("      " + String.format("Value: %02x", value));
	    					}
	    					for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
	    						SimulatorService.instance.logger.log("      Descriptor UUID: " + descriptor.getUuid().toString());
	    						if (descriptor.getValue() != null) {
	    							for (byte value : descriptor.getValue())
	    								SimulatorService.instance.logger.log("         " + String.format("Value: %02x", value));
	    						}
	    					}
	    				}
	    			}
	    			SerialPortModel element = gattCallback.getElement();
	    			// The service is stored on the model so that later code can reach it. It is
	    			// null when the device does not offer this UUID.
	    			element.uartService = element.gatt.getService(SerialPortModel.SERVICE_UUID);
	    			BluetoothGattService uartService = element.uartService;
	    			if (uartService != null) {
	    				BluetoothGattCharacteristic txCharacteristic = uartService.getCharacteristic(SerialPortModel.READ_CHARACTERISTIC_UUID);
	    				element.uartService.getCharacteristic(SerialPortModel.WRITE_CHARACTERISTIC_UUID);
	    				// setCharacteristicNotification only enables delivery on the local side.
	    				// The remote side's notify setting lives in the 0x2902 descriptor, which
	    				// is read next. Either failure is only logged and does not mark the
	    				// connection failed.
	    				if (!element.gatt.setCharacteristicNotification(txCharacteristic, true))
	    					SimulatorService.instance.logger.log("Failed enable uartTxCharacteristic characteristic notification for Microchip transparent UART service");
	    				// 0x2902 is the Client Characteristic Configuration descriptor
	    				if (!element.gatt.readDescriptor(txCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))))
	    					SimulatorService.instance.logger.log("Failed to read uartTxCharacteristic descriptor");
	    			} else {
	    				// connecting is still cleared below, so a missing service ends the attempt
	    				// as failed.
	    				element.failed = true;
	    				element.errorMessage = "An implemented UART Service was not found on the specified device.";
	    				SimulatorService.instance.logger.log("Only connecting to a device that has the Microchip transparent UART service, such as a Microchip RN4870/71 is implemented at this time.");
	    			}
	    			element.connecting = false;
	    		}
	    	}
	    }
	}
