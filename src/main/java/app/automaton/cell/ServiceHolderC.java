package app.automaton.cell;

/**
 * Holds the owning device; this class adds no methods of its own.
 */
public class ServiceHolderC implements b.b.b.i.b_2 {

	public final SerialPortModel device;

	public ServiceHolderC(SerialPortModel device) {
		this.device = device;
	}
}
