/*
 * Stand-in for the USB-serial library (com.felhr.usbserial), which no registry serves.
 * A Prolific PL2303 adapter; it shares the CDC-ACM behaviour of UsbSerialDevice (the vendor's own
 * requests are not implemented).
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class PL2303SerialDevice extends UsbSerialDevice {

    PL2303SerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }
}
