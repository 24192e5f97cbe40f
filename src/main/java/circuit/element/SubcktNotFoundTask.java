/*
 * Runnable that shows an error saying no .subckt statement was found in the subcircuit's file.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

public final class SubcktNotFoundTask implements Runnable {
	public final SubcircuitElement subcircuit;
	public SubcktNotFoundTask(SubcircuitElement subcircuit) {
		this.subcircuit = subcircuit;
	}
	public final void run() {
		SimulatorService.showError(".subckt not found in " + this.subcircuit.getFileName());
	}
}
