/*
 * Comparator that orders PinSymbol objects by ascending pin number; any other object type fails
 * with ClassCastException.
 */
package circuit.element;

import app.circuit.parts.PinSymbol;

import java.util.Comparator;

public class NodeIndexComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		int k1 = ((PinSymbol) o1).getPinNumber();
		int k2 = ((PinSymbol) o2).getPinNumber();
		return (k1==k2) ? 0 : (k1<k2) ? -1 : 1;
	}

	public NodeIndexComparator(SubcircuitElement parent) {
	}
}
