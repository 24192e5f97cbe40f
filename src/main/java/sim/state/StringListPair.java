/*
 * A named list of strings, kept by key in CircuitState.stringLists.
 */
package sim.state;

import java.util.List;

public class StringListPair {
   public List<String> values;
   public String name;

   public StringListPair(List<String> lines, String name) {
      this.values = lines;
      this.name = name;
   }
}
