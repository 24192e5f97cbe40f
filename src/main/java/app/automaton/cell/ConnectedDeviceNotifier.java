package app.automaton.cell;

import android.hardware.usb.UsbDevice;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.CH34xSerialDevice;
import com.felhr.usbserial.CP2102SerialDevice;
import com.felhr.usbserial.FTDISerialDevice;
import com.felhr.usbserial.PL2303SerialDevice;
import com.felhr.usbserial.UsbSerialDevice;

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
        UsbSerialDevice driver = port.serialDevice;
        // Type tests run top to bottom and the first match wins. If none match, the label is empty
        // and the text goes straight to the device name. A null manufacturer or product name is
        // appended as "null".
        SimulatorService.showMessage(new StringBuilder("Connected to ")
                .append(driver instanceof FTDISerialDevice ? "FTDI device "    :
                        driver instanceof PL2303SerialDevice ? "PL2303 device "  :
                        driver instanceof CP2102SerialDevice ? "CP2102 device "  :
                        driver instanceof CH34xSerialDevice ? "CH34x device "   :
                        driver instanceof CDCSerialDevice ? "CDC device "     : "")
                .append(device.getDeviceName()).append(", ")
                .append(device.getManufacturerName()).append(", ")
                .append(device.getProductName()).toString());
    }

}
