package app.automaton.cell;

/**
 * Holds the owning device; this class adds no methods of its own.
 */
public class ServiceHolderA implements b.b.b.i.a_2 {

    public final SerialPortModel device;

	public ServiceHolderA(SerialPortModel device) {
		this.device = device;
	}

}
