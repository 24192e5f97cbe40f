/*
 * Runs on one GATT connection-state report, carrying the status and new state, and updates the
 * SerialPortModel reached through the callback. On a connect it starts service discovery at most
 * once per connection. On a disconnect, or on any other state, it marks the model failed, records
 * an error message and ends connecting. A nonzero status is only logged; the branch is still
 * chosen by newState alone.
 */
package app.automaton.cell;

import android.bluetooth.BluetoothProfile;

import app.automaton.cell.SerialPortModel.Connection.GattCallback;

import com.taldavan.circuitsafari.SimulatorService;

	// Handles a GATT connection state change.
	public final class GattConnectionStateTask implements Runnable {
		public final GattCallback gattCallback;
		public final int newState;
		public final int status;
	
		public GattConnectionStateTask(GattCallback gattCallback, int status, int newState) {
			this.gattCallback = gattCallback;
			this.status = status;
			this.newState = newState;
		}
	
	    @Override
	    public final void run() {
	    	if (status != 0)
	    		SimulatorService.instance.logger.log("onConnectionStateChange error: status = " + status);
	    	if (newState == BluetoothProfile.STATE_CONNECTED) {
	    		SimulatorService.instance.logger.log("Connected to GATT server.");
	    		SerialPortModel element = gattCallback.getElement();
	    		// discoveryStarted keeps repeated connect reports from calling discoverServices
	    		// again. It is cleared on disconnect, so a later reconnect discovers once more.
	    		if (!element.discoveryStarted) {
	    			element.discoveryStarted = true;
	    			if (element.gatt != null)
	    				SimulatorService.instance.logger.log("bluetoothGatt.discoverServices() == " + element.gatt.discoverServices());
	    		}
	    	} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	    		SimulatorService.instance.logger.log("Disconnected from GATT server.");
	    		SerialPortModel element = gattCallback.getElement();
	    		// Unlike the unknown-state branch, this one also resets discoveryStarted.
	    		element.discoveryStarted = false;
	    		element.connecting = false;
	    		element.failed = true;
	    		element.errorMessage = "Disconnected from GATT server.";
	    	} else {
	    		SimulatorService.instance.logger.log("Unknown Bluetooth connection state.");
	    		SerialPortModel element = gattCallback.getElement();
	    		element.connecting = false;
	    		element.failed = true;
	    		element.errorMessage = "Unknown Bluetooth connection state.";
	    	}
	    }
	}
