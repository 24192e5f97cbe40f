package circuit.element;

/**
 * Serial port settings chosen on a SerialPortElement. The serial port model passes Parity and
 * FlowControl on by ordinal, so the constant order must stay as it is.
 */
public final class SerialOptions {

    private SerialOptions() {
    }

    public enum PortType {
        USB,
        Bluetooth,
    }

    /**
     * Ordinals 0 to 4 map to the USB driver's parity codes 3, 4, 0, 2 and 1.
     */
    public enum Parity {
        MARK,
        SPACE,
        NONE,
        EVEN,
        ODD,
    }

    /**
     * Ordinals 0 to 3 are the USB driver's flow control codes.
     */
    public enum FlowControl {
        NONE,
        RTS_CTS,
        DSR_DTR,
        XON_XOFF,
    }
}
