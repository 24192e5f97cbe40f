/*
 * Holds element properties keyed by their key in insertion order, so iteration returns them in
 * registration order. Registering a duplicate key replaces the entry but keeps its original
 * position.
 */
package circuit.element;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyRegistry implements Iterable<ElementProperty> {
    public Map<String, ElementProperty> properties;

    public PropertyRegistry() {
        properties = new LinkedHashMap<String, ElementProperty>();
    }

    public void register(ElementProperty descriptor) {
        String k = descriptor.key;
        properties.put(k, descriptor);
    }

    @Override
    public Iterator<ElementProperty> iterator() {
        return properties.values().iterator();
    }
}
