/*
 * Opens the USB serial adapter named by a SerialPortModel and configures it from that model's
 * fields. The checks run in a fixed order: data and stop bits first, then the device lookup and
 * connection (requesting permission when none is granted), then the driver's support for each
 * enabled control line, and only then open, configuration and callback registration. Each failure
 * sets port.failed together with a message that ends up in port.errorMessage. On success it sizes
 * the output queue and starts port.writeThread on port.outputTask. In every outcome
 * port.connectThread is cleared at the end.
 */
package app.automaton.cell;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.CH34xSerialDevice;
import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.UsbSerialDevice;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SerialPortOpener - USB serial port connection handler
 * <p>
 * This Runnable opens a USB serial port:
 * - Validates serial parameters (data/stop bits)
 * - Locates USB device by name via UsbManager
 * - Requests USB permission if needed
 * - Creates the serial driver and checks DTR/DSR/RTS/CTS/break support
 * - Configures baud rate, data bits, stop bits, parity, flow control
 * - Starts reading and registers the driver callbacks
 * - Starts the port's worker thread on success
 */
public final class SerialPortOpener implements Runnable {

    /**
     * The serial device to open and configure
     */
    public final SerialPortModel port;

    /**
     * Constructor
     *
     * @param port_ref Serial port instance to open
     */
    public SerialPortOpener(SerialPortModel port_ref) {
        // Only stores the reference; all of the port's settings are read later, when run()
        // executes.
        port = port_ref;
    }

    /**
     * Main connection logic - opens USB device and initializes driver.
     */
    public final void run() {
        // Stays null on success. Every failure branch sets it together with port.failed, and later
        // steps test it to skip the remaining work.
        String error_msg = null;

        // Validate data bits: must be 5-8
        if ((port.dataBits) >= 5 && (port.dataBits) <= 8) {
            // Validate stop bits: must be 1-2
            if ((port.stopBits) >= 1 && (port.stopBits) <= 2) {
                // Get USB manager service
                UsbManager usb_manager = (UsbManager) SimulatorService.instance.getSystemService("usb");
                // The map's keys are ignored below; matching uses each device's own
                // getDeviceName().
                HashMap<String, UsbDevice> device_map = usb_manager.getDeviceList();

                // Search for matching device by name (case-insensitive)
                UsbDevice matched_device = null;
                // Stays null if the device is missing, if openDevice throws, or if openDevice
                // returns null. A null connection sends control to the permission or not-attached
                // message further down.
                UsbDeviceConnection usb_connection = null;
                boolean device_found = false;
                if (!device_map.isEmpty()) {
                    for (Map.Entry<String, UsbDevice> entry : device_map.entrySet()) {
                        matched_device = entry.getValue();
                        // Both names are upper-cased with Locale.ENGLISH, so the match ignores
                        // case without depending on the phone's locale. For example,
                        // "/dev/bus/usb/001/002" matches a port name given in any letter case.
                        if (matched_device.getDeviceName().toUpperCase(Locale.ENGLISH).equals(port.portName.toUpperCase(Locale.ENGLISH))) {
                            device_found = true;
                            try {
                                usb_connection = usb_manager.openDevice(matched_device);
                                // A null connection is not a failure here. Permission is
                                // requested, and the later branch reports "Requesting permission
                                // to access USB device".
                                if (usb_connection == null) {
                                    // Permission not granted - request it
                                    usb_manager.requestPermission(matched_device, PendingIntent.getBroadcast(SimulatorService.instance, 0, new Intent("com.android.example.USB_PERMISSION"), 0));
                                }
                            } catch (SecurityException ex) {
                                port.failed = true;
                                error_msg = new StringBuilder("SecurityException: ").append(ex.getMessage()).toString();
                            }
                            // Stops at the first name match, so matched_device keeps the matching
                            // device. If nothing matches, it keeps the last entry visited, but
                            // that case is caught by the not-found test below.
                            break;
                        }
                    }
                }

                if (error_msg == null) {
                    // When the map is empty, device_found is false but this test is skipped.
                    // Control then falls through to the final else, which reports the device as
                    // not attached.
                    if (!device_map.isEmpty() && !device_found) {
                        // No device with matching name found
                        port.failed = true;
                        error_msg = "No USB device found at specified port";
                    } else if (usb_connection != null) {
                        // Permission granted - initialize driver
                        try {
                            // The interface index chooses which interface of a multi-interface
                            // device the driver binds to. A null result is not caught here and is
                            // reported further down.
                            port.serialDevice = UsbSerialDevice.createUsbSerialDevice(matched_device, usb_connection, port.interfaceIndex);
                        } catch (IllegalArgumentException ex) {
                            port.failed = true;
                            error_msg = new StringBuilder("IllegalArgumentException ").append(ex.getMessage()).toString();
                        }

                        if (error_msg == null) {
                            // Validate driver capabilities against requested signal controls
                            if (!(port.dtrEnabled) || (port.serialDevice instanceof FTDISerialDevice || port.serialDevice instanceof CH34xSerialDevice || port.serialDevice instanceof CDCSerialDevice || port.serialDevice instanceof CP2102SerialDevice)) {
                                // The DSR, RTS, CTS and break checks run only after the DTR check
                                // has passed. If the driver is null, every instanceof test fails,
                                // so any enabled line reports "not implemented" before the "no
                                // serial driver" branch is reached.
                                if (port.dsrEnabled && !(port.serialDevice instanceof FTDISerialDevice || port.serialDevice instanceof CH34xSerialDevice || port.serialDevice instanceof CP2102SerialDevice)) {
                                    port.failed = true;
                                    error_msg = "DSR is not implemented for the connected serial adapter";
                                } else if (port.rtsEnabled && !(port.serialDevice instanceof FTDISerialDevice || port.serialDevice instanceof CH34xSerialDevice || port.serialDevice instanceof CDCSerialDevice || port.serialDevice instanceof CP2102SerialDevice)) {
                                    port.failed = true;
                                    error_msg = "RTS is not implemented for the connected serial adapter";
                                } else if (port.ctsEnabled && !(port.serialDevice instanceof FTDISerialDevice || port.serialDevice instanceof CH34xSerialDevice || port.serialDevice instanceof CP2102SerialDevice)) {
                                    port.failed = true;
                                    error_msg = "CTS is not implemented for the connected serial adapter";
                                } else if (port.breakEnabled && !(port.serialDevice instanceof FTDISerialDevice || port.serialDevice instanceof CP2102SerialDevice)) {
                                    port.failed = true;
                                    error_msg = "break is not implemented for the connected serial adapter";
                                } else if (port.breakInterruptEnabled && !(port.serialDevice instanceof FTDISerialDevice || port.serialDevice instanceof CP2102SerialDevice)) {
                                    port.failed = true;
                                    error_msg = "break interrupt is not implemented for the connected serial adapter";
                                } else if (port.serialDevice != null) {
                                    // Driver initialized - open serial port and configure
                                    if ((port.serialDevice).open()) {
                                        // Post "Connected to..." message
                                        SimulatorService service = SimulatorService.instance;
                                        ConnectedDeviceNotifier notifier = new ConnectedDeviceNotifier(this.port, matched_device);
                                        // The notifier goes through the service handler, so the
                                        // message is shown on that handler's thread. It is posted
                                        // before the port is configured, so it appears even though
                                        // the settings have not yet been applied.
                                        service.handler.post(notifier);
                                        port.serialDevice.setBaudRate(port.baudRate);
                                        // The range check at the top guarantees a value from 5 to
                                        // 8, so the AssertionError branch is reached only if that
                                        // check and this switch drift apart.
                                        switch ((port.dataBits)) {
                                            case 5:
                                                port.serialDevice.setDataBits(5);
                                                break;
                                            case 6:
                                                port.serialDevice.setDataBits(6);
                                                break;
                                            case 7:
                                                port.serialDevice.setDataBits(7);
                                                break;
                                            case 8:
                                                port.serialDevice.setDataBits(8);
                                                break;
                                            default:
                                                throw new AssertionError();
                                        }
                                        switch ((port.stopBits)) {
                                            case 1:
                                                port.serialDevice.setStopBits(1);
                                                break;
                                            case 2:
                                                port.serialDevice.setStopBits(2);
                                                break;
                                            default:
                                                throw new AssertionError();
                                        }
                                        // Maps the parity enum by its ordinal position to the
                                        // driver's integer parity codes. The result depends on the
                                        // declaration order of that enum's constants, so
                                        // reordering them changes what is sent to the adapter.
                                        switch (port.parity.ordinal()) {
                                            case 0:
                                                port.serialDevice.setParity(3);
                                                break;
                                            case 1:
                                                port.serialDevice.setParity(4);
                                                break;
                                            case 2:
                                                port.serialDevice.setParity(0);
                                                break;
                                            case 3:
                                                port.serialDevice.setParity(2);
                                                break;
                                            case 4:
                                                port.serialDevice.setParity(1);
                                                break;
                                            default:
                                                throw new AssertionError();
                                        }
                                        // Flow control ordinals 0 to 3 are passed through
                                        // unchanged as the driver's flow-control codes.
                                        switch (port.flowControl.ordinal()) {
                                            case 0:
                                                port.serialDevice.setFlowControl(0);
                                                break;
                                            case 1:
                                                port.serialDevice.setFlowControl(1);
                                                break;
                                            case 2:
                                                port.serialDevice.setFlowControl(2);
                                                break;
                                            case 3:
                                                port.serialDevice.setFlowControl(3);
                                                break;
                                        }
                                        // Start reading with the port's read callback
                                        port.serialDevice.read(port.readCallback);
                                        // Register driver callbacks
                                        port.serialDevice.getBreak(new ServiceHolderA(port));
                                        // Each handler receives the same port object, so the
                                        // driver's break, DSR, CTS, framing, overrun and parity
                                        // callbacks all report against this port.
                                        port.serialDevice.getDSR(new ServiceHolderB(port));
                                        port.serialDevice.getCTS(new ServiceHolderC(port));
                                        port.serialDevice.getFrame(new FramingErrorHandler(port));
                                        port.serialDevice.getOverrun(new OverrunErrorHandler(port));
                                        port.serialDevice.getParity(new ParityErrorHandler(port));
                                    } else {
                                        port.failed = true;
                                        error_msg = "Error opening serial port";
                                    }
                                } else {
                                    port.failed = true;
                                    error_msg = "There is no serial driver for the connected device";
                                }
                            } else {
                                port.failed = true;
                                error_msg = "DTR is not implemented for the connected serial adapter";
                            }
                        }
                        // Any failure after the connection was opened closes it here.
                        // usb_connection cannot be null on this path, because the branch is only
                        // entered when it is non-null.
                        if (error_msg != null) {
                            usb_connection.close();
                        }
                    } else {
                        port.failed = true;
                        // matched_device is null only when the device map was empty. When a device
                        // matched but no connection was granted, the permission request above is
                        // already pending, and this message reports it.
                        error_msg = matched_device == null ? "USB device is not attached" : "Requesting permission to access USB device";
                    }
                }
            } else {
                // Stop bits are validated only after the data bits pass, so at most one validation
                // message is produced.
                port.failed = true;
                error_msg = "Invalid number of stop bits";
            }
        } else {
            port.failed = true;
            error_msg = "Invalid number of data bits";
        }

        // errorMessage is written only on failure, so a successful open leaves whatever value it
        // already held.
        if (error_msg != null) {
            port.errorMessage = error_msg;
        }
        // Only port.failed decides whether the worker starts, not error_msg. Every failure branch
        // above sets both.
        if (!port.failed) {
            // Characters per second at the configured baud rate, plus one: the output queue holds
            // up to one second of characters
            port.queueLimit = port.baudRate / (port.dataBits + 2) * 1000 / 1000 + 1;
            // Start the thread that sends the output queue to the driver; stop() interrupts it
            port.writeThread = new Thread(port.outputTask);
            // The writer thread is started only after the driver has been opened and configured,
            // so queued output is never sent to an unconfigured port.
            port.writeThread.start();
        }
        // Runs on every path, success or failure, so the model no longer refers to a connect
        // thread once this method returns.
        port.connectThread = null;
    }

}
