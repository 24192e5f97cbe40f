/*
 * Choice property for node names whose options come from the live circuit. getOptions scans every
 * layer of the circuit held by SimulatorService for net-name and ground symbols and collects their
 * display names. It then adds the fixed GROUND_NAMES, removes duplicates through a set and returns
 * the result sorted.
 */
package circuit.element;

import app.circuit.parts.GroundSymbol;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.NetNameSymbol;
import com.taldavan.circuitsafari.SimulatorService;
import app.util.PaintUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class NodeNameParam extends ChoiceParam {
	public static final String[] GROUND_NAMES = { "0", "GND", "VCC", "VEE", "VDD", "VSS", "V+", "V-" };

	public NodeNameParam(String label, String key, String category) {
		super(label, key, category);
	}

	@Override
	public List<String> getOptions(Part part) {
		// The set removes duplicates, so a net named "GND" in the circuit appears once alongside
		// the built-in "GND".
		HashSet<String> nameSet = new HashSet<String>();
		for (int col = 0; col < SimulatorService.instance.circuit.getLayerCount(); col++) {
			Iterator<ElementInterface> iter = PaintUtil.columnIterator(SimulatorService.instance.circuit, col);
			while (iter.hasNext()) {
				ElementInterface symbol = iter.next();
				if ((symbol instanceof NetNameSymbol) || (symbol instanceof GroundSymbol)) {
					// Expects each matching symbol's node to be a NetElement with a netName set;
					// otherwise the cast or the displayText access fails.
					nameSet.add(((NetElement) symbol.getNode()).netName.displayText);
				}
			}
		}
		nameSet.addAll(Arrays.asList(GROUND_NAMES));
		String[] nameList = nameSet.toArray(new String[0]);
		// Natural String ordering puts "0" before letters, and "V+" before "V-" because '+' has a
		// lower character code than '-'.
		Arrays.sort(nameList);
		return Arrays.asList(nameList);
	}
}
