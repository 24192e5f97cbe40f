package app.automaton.cell;

/**
 * Holds the owning device; this class adds no methods of its own.
 */
public class ServiceHolderB implements b.b.b.i.c_2 {

	public final SerialPortModel device;

	public ServiceHolderB(SerialPortModel device) {

		this.device = device;

	}
}
