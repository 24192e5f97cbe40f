/*
 * Stand-in for the USB-serial library (com.felhr.usbserial), which no registry serves: the
 * interface of a serial port on a USB device and its callbacks, with only the members that the
 * serial port model (app.automaton.cell) uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    /** Claims the device, applies the default line settings and starts the I/O threads. */
    boolean open();

    /** Queues bytes for the write thread. */
    void write(byte[] buffer);

    /** Starts the asynchronous reads; each block received goes to the callback. */
    int read(UsbReadCallback callback);

    void close();

    void setBaudRate(int baudRate);

    /** 5 to 8 */
    void setDataBits(int dataBits);

    /** 1 = one, 2 = two, 3 = one and a half stop bits */
    void setStopBits(int stopBits);

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space */
    void setParity(int parity);

    /** 0 off, 1 RTS/CTS, 2 DSR/DTR, 3 XON/XOFF */
    void setFlowControl(int flowControl);

    void setBreak(boolean state);

    void setRTS(boolean state);

    void setDTR(boolean state);

    void getCTS(UsbCTSCallback callback);

    void getDSR(UsbDSRCallback callback);

    void getBreak(UsbBreakCallback callback);

    void getFrame(UsbFrameCallback callback);

    void getOverrun(UsbOverrunCallback callback);

    void getParity(UsbParityCallback callback);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }

    interface UsbBreakCallback {
        void onBreakInterrupt();
    }

    interface UsbFrameCallback {
        void onFramingError();
    }

    interface UsbOverrunCallback {
        void onOverrunError();
    }

    interface UsbParityCallback {
        void onParityError();
    }
}
