/*
 * Stand-in for the USB-serial library (com.felhr.usbserial), which no registry serves: a serial
 * port on a USB device, worked through Android's USB host API with the CDC-ACM class requests
 * (SET_LINE_CODING, SET_CONTROL_LINE_STATE, SEND_BREAK and the SERIAL_STATE notification). Reads
 * run asynchronously on a UsbRequest, writes on a thread of their own with bulk transfers. Only
 * the members that the serial port model (app.automaton.cell) uses are here.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    private static final int READ_BUFFER_SIZE = 16384;
    private static final int WRITE_CHUNK_SIZE = 16384;
    private static final int TIMEOUT = 5000;

    // CDC-ACM class requests (host to device, class, interface) and the SERIAL_STATE notification
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;
    private static final int SERIAL_STATE = 0x20;

    private static final int VENDOR_FTDI = 0x0403;
    private static final int VENDOR_PROLIFIC = 0x067B;
    private static final int VENDOR_SILABS = 0x10C4;
    private static final int VENDOR_WCH = 0x1A86;
    private static final int VENDOR_WCH_OLD = 0x4348;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final int portIndex;

    private UsbInterface controlInterface, dataInterface;
    private UsbEndpoint inEndpoint, outEndpoint, stateEndpoint;
    private UsbRequest readRequest, stateRequest;
    private final ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
    private final ByteBuffer stateBuffer = ByteBuffer.allocate(16);
    private final ByteArrayOutputStream pendingWrites = new ByteArrayOutputStream();
    private Thread readThread, writeThread;
    private volatile boolean running;

    private int baudRate = 9600, dataBits = 8, stopBits = 1, parity = 0;
    private boolean dtr, rts;
    private boolean dsr;

    private volatile UsbReadCallback readCallback;
    private volatile UsbCTSCallback ctsCallback;
    private volatile UsbDSRCallback dsrCallback;
    private volatile UsbBreakCallback breakCallback;
    private volatile UsbFrameCallback frameCallback;
    private volatile UsbOverrunCallback overrunCallback;
    private volatile UsbParityCallback parityCallback;

    UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        this.device = device;
        this.connection = connection;
        this.portIndex = iface;
    }

    /**
     * The driver for the device, chosen by vendor id, else CDC-ACM when the device has a CDC data
     * interface; null when there is none. iface picks the port of a device with several (-1: the
     * first).
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection,
                                                        int iface) {
        // Here the vendor id alone picks the class, and every class sends the CDC-ACM requests of
        // this file; in the library, vendor and product id tables pick the driver, and the FTDI,
        // CP210x, PL2303 and CH34x drivers send their chips' own vendor requests.
        switch (device.getVendorId()) {
            case VENDOR_FTDI:
                return new FTDISerialDevice(device, connection, iface);
            case VENDOR_PROLIFIC:
                return new PL2303SerialDevice(device, connection, iface);
            case VENDOR_SILABS:
                return new CP2102SerialDevice(device, connection, iface);
            case VENDOR_WCH:
            case VENDOR_WCH_OLD:
                return new CH34xSerialDevice(device, connection, iface);
        }
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                return new CDCSerialDevice(device, connection, iface);
        return null;
    }

    @Override
    public boolean open() {
        // The port's data interface is the one with a bulk IN and a bulk OUT endpoint; its control
        // interface is the communication interface before it, if any.
        List<UsbInterface> dataInterfaces = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (bulkEndpoint(candidate, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(candidate, UsbConstants.USB_DIR_OUT) != null)
                dataInterfaces.add(candidate);
        }
        int index = portIndex < 0 ? 0 : portIndex;
        if (index >= dataInterfaces.size())
            return false;
        dataInterface = dataInterfaces.get(index);
        controlInterface = dataInterface;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate == dataInterface)
                break;
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                controlInterface = candidate;
        }
        if (!connection.claimInterface(dataInterface, true))
            return false;
        if (controlInterface != dataInterface && !connection.claimInterface(controlInterface, true))
            return false;
        inEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        for (int i = 0; controlInterface != dataInterface && i < controlInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = controlInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                stateEndpoint = endpoint;
        }

        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, inEndpoint))
            return false;
        sendLineCoding();
        sendControlLines();
        if (stateEndpoint != null) {
            stateRequest = new UsbRequest();
            if (stateRequest.initialize(connection, stateEndpoint))
                stateRequest.queue(stateBuffer, stateBuffer.capacity());
            else
                stateRequest = null;
        }

        running = true;
        readThread = new Thread(this::readLoop, "UsbSerialRead");
        writeThread = new Thread(this::writeLoop, "UsbSerialWrite");
        readThread.start();
        writeThread.start();
        return true;
    }

    @Override
    public void write(byte[] buffer) {
        synchronized (pendingWrites) {
            pendingWrites.write(buffer, 0, buffer.length);
            pendingWrites.notify();
        }
    }

    @Override
    public int read(UsbReadCallback callback) {
        readCallback = callback;
        readRequest.queue(readBuffer, READ_BUFFER_SIZE);
        return 0;
    }

    @Override
    public void close() {
        running = false;
        if (writeThread != null)
            writeThread.interrupt();
        if (readRequest != null)
            readRequest.cancel();
        if (stateRequest != null)
            stateRequest.cancel();
        if (dataInterface != null)
            connection.releaseInterface(dataInterface);
        if (controlInterface != null && controlInterface != dataInterface)
            connection.releaseInterface(controlInterface);
        // Closing the connection also ends the read thread's wait.
        connection.close();
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    /** CDC-ACM has no flow control request: the device's own setting stays. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    @Override
    public void setBreak(boolean state) {
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SEND_BREAK, state ? 0xFFFF : 0,
                controlInterface.getId(), null, 0, TIMEOUT);
    }

    @Override
    public void setRTS(boolean state) {
        rts = state;
        sendControlLines();
    }

    @Override
    public void setDTR(boolean state) {
        dtr = state;
        sendControlLines();
    }

    /** CDC-ACM reports no CTS line, so this callback is kept but never called. */
    @Override
    public void getCTS(UsbCTSCallback callback) {
        ctsCallback = callback;
    }

    @Override
    public void getDSR(UsbDSRCallback callback) {
        dsrCallback = callback;
    }

    @Override
    public void getBreak(UsbBreakCallback callback) {
        breakCallback = callback;
    }

    @Override
    public void getFrame(UsbFrameCallback callback) {
        frameCallback = callback;
    }

    @Override
    public void getOverrun(UsbOverrunCallback callback) {
        overrunCallback = callback;
    }

    @Override
    public void getParity(UsbParityCallback callback) {
        parityCallback = callback;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }

    /** SET_LINE_CODING: rate (4 bytes, little endian), stop bits, parity, data bits. */
    private void sendLineCoding() {
        if (controlInterface == null)
            return;
        // stop bit codes 1, 3, 2 (one, one and a half, two) are 0, 1, 2 in the line coding
        int charFormat = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) charFormat, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, controlInterface.getId(),
                coding, coding.length, TIMEOUT);
    }

    private void sendControlLines() {
        if (controlInterface == null)
            return;
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE,
                (dtr ? 1 : 0) | (rts ? 2 : 0), controlInterface.getId(), null, 0, TIMEOUT);
    }

    /** Hands each finished read to the read callback and each SERIAL_STATE to the line callbacks. */
    private void readLoop() {
        while (running) {
            UsbRequest done;
            try {
                done = connection.requestWait();
            } catch (RuntimeException e) {
                break;
            }
            if (done == null || !running)
                break;
            // The block goes to the callback as received; for FTDI devices the library removes the
            // two status bytes that start each packet, which this stub leaves in the data.
            if (done == readRequest) {
                byte[] data = new byte[readBuffer.position()];
                readBuffer.rewind();
                readBuffer.get(data);
                readBuffer.clear();
                UsbReadCallback callback = readCallback;
                if (data.length > 0 && callback != null)
                    callback.onReceivedData(data);
                readRequest.queue(readBuffer, READ_BUFFER_SIZE);
            } else if (done == stateRequest) {
                if (stateBuffer.position() >= 10 && stateBuffer.get(1) == SERIAL_STATE)
                    serialState(stateBuffer.get(8) & 0xFF);
                stateBuffer.clear();
                stateRequest.queue(stateBuffer, stateBuffer.capacity());
            }
        }
        readRequest.close();
        if (stateRequest != null)
            stateRequest.close();
    }

    /** SERIAL_STATE bits: 1 DSR (bTxCarrier), 2 break, 4 framing, 5 parity, 6 overrun error. */
    private void serialState(int bits) {
        boolean newDsr = (bits & 0x02) != 0;
        if (newDsr != dsr) {
            dsr = newDsr;
            if (dsrCallback != null)
                dsrCallback.onDSRChanged(newDsr);
        }
        if ((bits & 0x04) != 0 && breakCallback != null)
            breakCallback.onBreakInterrupt();
        if ((bits & 0x10) != 0 && frameCallback != null)
            frameCallback.onFramingError();
        if ((bits & 0x20) != 0 && parityCallback != null)
            parityCallback.onParityError();
        if ((bits & 0x40) != 0 && overrunCallback != null)
            overrunCallback.onOverrunError();
    }

    /** Sends the queued bytes in bulk transfers of at most WRITE_CHUNK_SIZE. */
    private void writeLoop() {
        while (running) {
            byte[] data;
            synchronized (pendingWrites) {
                try {
                    while (pendingWrites.size() == 0)
                        pendingWrites.wait();
                } catch (InterruptedException e) {
                    return;
                }
                data = pendingWrites.toByteArray();
                pendingWrites.reset();
            }
            for (int offset = 0; offset < data.length && running; offset += WRITE_CHUNK_SIZE)
                connection.bulkTransfer(outEndpoint, data, offset,
                        Math.min(WRITE_CHUNK_SIZE, data.length - offset), TIMEOUT);
        }
    }
}
