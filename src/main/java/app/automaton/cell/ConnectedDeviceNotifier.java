package app.automaton.cell;

import android.hardware.usb.UsbDevice;

import b.b.b.b_2;
import b.b.b.c_2;
import b.b.b.d_2;
import b.b.b.e_2;
import b.b.b.f_2;
import b.b.b.h;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * ConnectedDeviceNotifier - Device connection notification handler
 *
 * This Runnable prints a message to the output console when
 * a serial device is successfully connected. It is posted
 * to the SimulatorService handler after the USB device opens successfully.
 *
 * Message format: "Connected to [FTDI/PL2303/CP2102/CH34x/CDC] device [device name], [manufacturer], [product]"
 */
public final class ConnectedDeviceNotifier implements Runnable {

    public final SerialPortModel port;
    public final UsbDevice device;

    public ConnectedDeviceNotifier(SerialPortModel port_ref, UsbDevice device_ref) {
        port = port_ref;
        device = device_ref;
    }

    /**
     * Print connection success message to output console.
     */
    public final void run() {
        // The driver is read when the handler runs, not when this notifier is built, so the label
        // matches the serialDevice present at that moment.
        h driver = port.serialDevice;
        // Type tests run top to bottom and the first match wins. If none match, the label is empty
        // and the text goes straight to the device name. A null manufacturer or product name is
        // appended as "null".
        SimulatorService.showMessage(new StringBuilder("Connected to ")
                .append(driver instanceof e_2 ? "FTDI device "    :
                        driver instanceof f_2 ? "PL2303 device "  :
                        driver instanceof d_2 ? "CP2102 device "  :
                        driver instanceof c_2 ? "CH34x device "   :
                        driver instanceof b_2 ? "CDC device "     : "")
                .append(device.getDeviceName()).append(", ")
                .append(device.getManufacturerName()).append(", ")
                .append(device.getProductName()).toString());
    }

}
