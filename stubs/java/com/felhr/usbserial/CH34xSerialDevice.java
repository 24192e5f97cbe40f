/*
 * Stand-in for the USB-serial library (com.felhr.usbserial), which no registry serves.
 * A WCH CH34x adapter; it shares the CDC-ACM behaviour of UsbSerialDevice (the vendor's own
 * requests are not implemented).
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CH34xSerialDevice extends UsbSerialDevice {

    CH34xSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }
}
