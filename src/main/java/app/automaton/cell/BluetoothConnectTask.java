/*
 * Opens the serial link described by a SerialPortModel and writes the outcome back into that
 * model's fields rather than returning it. After getting the Bluetooth adapter it takes one of
 * three paths. On the Bluetooth LE path it only resolves the remote device and schedules
 * leConnectTask. In classic server mode it listens on an RFCOMM service record and blocks in
 * accept. In classic client mode it creates and connects an RFCOMM socket, then fetches both
 * streams. Each failure leaves connecting false, sets failed and fills errorMessage, and every
 * exit sets connectThread to null.
 */
package app.automaton.cell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;

/** Connects to the configured Bluetooth device */
public final class BluetoothConnectTask implements Runnable
{
	public final SerialPortModel device;
	
	
	public BluetoothConnectTask(SerialPortModel device)
	{
		this.device = device;
	}
	
	
	@Override
	public final void run()
	{
		// The adapter is stored on the model as well as in the local variable; a null result means
		// the platform has no Bluetooth.
		BluetoothAdapter bluetoothAdapter = device.bluetoothAdapter = ((BluetoothManager)SimulatorService.instance.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		
		if (bluetoothAdapter == null)
		{
			// Device doesn't support Bluetooth
			device.connecting = false;
			device.failed = true;
			device.errorMessage = "Device does not support Bluetooth";
		}
		else if (!bluetoothAdapter.isEnabled())
		{
			// Bluetooth adapter not enabled
			device.connecting = false;
			device.failed = true;
			device.errorMessage = "Bluetooth adapter is not enabled";
		}
		else
		{
			// A set useBluetooth selects the LE path; otherwise classic RFCOMM serial is used, in
			// either server or client mode.
			if (device.useBluetooth)
			{
				// Check for Bluetooth LE support if using Bluetooth LE
				if (!SimulatorService.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
					device.connecting = false;
					device.failed = true;
					device.errorMessage = "Bluetooth adapter does not support Bluetooth LE";
					
					
				}
				else
				{
					try
					{
						// getRemoteDevice rejects a malformed address with
						// IllegalArgumentException, which ends the task as a failure.
						device.bluetoothDevice = bluetoothAdapter.getRemoteDevice(device.deviceAddress);
					}
					catch (IllegalArgumentException e)
					{
						device.connecting = false;
						device.failed = true;
						device.errorMessage = "IllegalArgumentException - " + e.getMessage();
						
						device.connectThread = null;
						return;
					}
					
					// The LE connection itself is left to leConnectTask, which runs on the model's
					// main handler after 100 ms; no streams are opened here.
					device.mainHandler.postDelayed(device.leConnectTask, 100L);
				}
				
				
			}
			else
			{
				// Using Bluetooth Classic Serial
				if (device.serverMode)
				{
					// Launch a Bluetooth server to wait for the device to connect
					device.connecting = false;
					
					try
					{
						// The service record is registered under the app's package name and the
						// model's serviceUuid, which a connecting client has to use.
						device.serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SimulatorService.instance.getPackageName(), device.serviceUuid);
						
						
					}
					catch (IOException e)
					{
						device.failed = true;
						device.errorMessage = "(1) IoException connecting to Bluetooth device: " + e.getMessage();
						
						device.connectThread = null;
						return;
					}
					
					// connecting stays true only while waiting for a client, and it is recomputed
					// once accept returns.
					device.connecting = true;
					
					if (!device.stopped) // Do not notify user to wait if Bluetooth server stopped while connecting.
					{
						// The waiting notice is posted to the service handler instead of being
						// shown from this task.
						SimulatorService.instance.handler.post(new BluetoothWaitingNotifier(device));
						
						try
						{
							// accept blocks until a client connects or the server socket is
							// closed; a close shows up as an IOException and ends the task as a
							// failure.
							device.socket = device.serverSocket.accept();
							
							
						}
						catch (IOException e)
						{
							device.connecting = false;
							device.errorMessage = "(2) IoException connecting to Bluetooth device: " + e.getMessage();
							device.failed = true;
							
							device.connectThread = null;
							return;
						}
						
						// A null or unconnected socket counts as failure, and connecting then acts
						// as the success flag for the branch below.
						device.connecting = device.socket!=null && device.socket.isConnected();
						
						if (device.connecting)
						{
							// The connected notice is posted before the streams are fetched, so it
							// can appear even if a stream call then fails.
							SimulatorService.instance.handler.post(new BluetoothConnectedNotifier(device));
							
							try
							{
								device.outputStream = device.socket.getOutputStream();
							}
							catch (IOException e)
							{
								device.connecting = false;
								device.errorMessage = "IoException getting OutputStream from Bluetooth socket: " + e.getMessage();
								device.failed = true;
								
								device.connectThread = null;
								return;
							}
							
							try
							{
								device.inputStream = device.socket.getInputStream();
							}
							catch (IOException e)
							{
								device.connecting = false;
								device.errorMessage = "IoException getting InputStream from Bluetooth socket: " + e.getMessage();
								device.failed = true;
								
								device.connectThread = null;
								return;
							}
							
							// Both streams are set, so clearing connecting while leaving failed
							// unchanged marks success.
							device.connecting = false;
						}
						else
						{
							device.errorMessage = "Failed to connect to Bluetooth device";
							device.failed = true;
							
						}
						
					}
					else
					{
						// The server was stopped before waiting began, so the listening socket is
						// closed and dropped and no waiting notice is shown.
						device.connecting = false;
						
						try
						{
							if (device.serverSocket != null)
							{
								device.serverSocket.close();
								
								device.serverSocket = null;
							}
						}
						catch (IOException e)
						{
							// A close failure is reported through ServerCloseErrorTask on the
							// service handler and does not mark the connection as failed.
							SimulatorService.instance.handler.post(new ServerCloseErrorTask(device, e));
						}
					}
					
				}
				else
				{
					// Device is a client connecting to a server
					BluetoothDevice remoteDevice = null;

					try
					{
						remoteDevice = bluetoothAdapter.getRemoteDevice(device.deviceAddress);
					}
					catch (IllegalArgumentException e)
					{
						device.connecting = false;
						device.failed = true;
						device.errorMessage = "IllegalArgumentException: " + e.getMessage();
						
						device.connectThread = null;
						return;
					}
					
					try
					{
						// Creating the socket targets the remote service registered under
						// serviceUuid but does not connect it yet.
						device.socket = remoteDevice.createRfcommSocketToServiceRecord(device.serviceUuid);
						
					}
					catch (IOException e)
					{
						device.connecting = false;
						device.failed = true;
						device.errorMessage = "(3) IoException connecting to Bluetooth device: " + e.getMessage();
						
						device.connectThread = null;
						return;
					}

					try
					{
						// connect blocks until the link is up or fails; only this failure also
						// prints its stack trace.
						device.socket.connect();
						
						
					}
					catch (IOException e)
					{
						device.connecting = false;
						device.failed = true;
						device.errorMessage = "IoException connecting to Bluetooth socket: " + e.getMessage();
						
						e.printStackTrace();

						device.connectThread = null;
						return;
					}
					
					
					try
					{
						device.outputStream = device.socket.getOutputStream();
					}
					catch (IOException e)
					{
						device.connecting = false;
						device.failed = true;
						device.errorMessage = "IoException getting OutputStream from Bluetooth socket: " + e.getMessage();
						
						device.connectThread = null;
						return;
					}

					try
					{
						device.inputStream = device.socket.getInputStream();
					}
					catch (IOException e)
					{
						device.connecting = false;
						device.failed = true;
						device.errorMessage = "IoException getting InputStream from Bluetooth socket: " + e.getMessage();
						
						device.connectThread = null;
						return;
					}
					
					device.connecting = false;

				}
			}
		}

		// Reached by every path that did not return early, so connectThread is cleared on all
		// exits.
		device.connectThread = null;
	}
}
