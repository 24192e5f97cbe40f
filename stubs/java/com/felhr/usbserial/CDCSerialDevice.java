/*
 * Stand-in for the USB-serial library (com.felhr.usbserial), which no registry serves.
 * A CDC-ACM serial device (communication and data interface pair); the requests of UsbSerialDevice
 * are the CDC-ACM ones.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CDCSerialDevice extends UsbSerialDevice {

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection, iface);
    }
}
