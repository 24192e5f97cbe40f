package app.automaton.cell;

import com.felhr.usbserial.UsbSerialInterface;

import com.taldavan.circuitsafari.SimulatorService;

/**
 * FramingErrorHandler - Framing Error Callback Handler
 *
 * Called by the USB serial driver when a framing error is detected.
 * The error is logged to the simulator's error log only.
 */
public final class FramingErrorHandler implements UsbSerialInterface.UsbFrameCallback {

    public final SerialPortModel port;

    public FramingErrorHandler(SerialPortModel port_ref) {
        port = port_ref;
    }

    /**
     * Logs a framing error message as "[PortName] - Framing error".
     */
    @Override
    public final void onFramingError() {
        SimulatorService service = SimulatorService.instance;
        // With no running service the error is dropped, not thrown.
        if (service != null) {
            service.logger.addLine(port.getLabel() + " - Framing error");
        }
    }

}
