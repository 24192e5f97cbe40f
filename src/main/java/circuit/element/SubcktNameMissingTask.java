/*
 * Runnable that shows an error saying the .subckt statement in the subcircuit's file has no
 * subcircuit name.
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

public final class SubcktNameMissingTask implements Runnable {
	public final SubcircuitElement subcircuit;
	public SubcktNameMissingTask(SubcircuitElement subcircuit) {
		this.subcircuit = subcircuit;
	}
	public final void run() {
		SimulatorService.showError("Subcircuit name not found in .subckt statement in " + this.subcircuit.getFileName());
	}
}
